/*
 * Keeps the local SQLite records for in-app payment orders (the "alipay" table) and purchase
 * records (the "buy_record" table) through the BookshelfDatabase singleton, and answers whether a
 * book or series counts as bought. Order rows start with pay_status 0 when inserted, are marked 2
 * by updateAlipayOrderSuccess, and rows at 2 are then listed by getSuccessOrderList. Purchase rows
 * come from server purchase lists, messages, activation results or direct success callbacks, and
 * all of them pass through existence checks keyed on item id, type, member and the app's company
 * id. Most reading methods close the database themselves once their query ends, so callers need
 * not close it.
 */
package com.bravano.vvportal.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.database.tool.BookshelfDatabase;
import com.bravano.vvportal.entity.AlipayEntity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookDownloadInfo;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.QRResult;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * trade相关SQLite操作
 */
public class PayDAO {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private volatile static PayDAO instance;
    private PayDAO() {}

    /**
     * The first check skips the lock once the instance exists; the second check, inside the lock,
     * stops two threads that both saw null from each building one.
     */
    public static PayDAO getInstance() {
        if (instance == null) {
            synchronized (PayDAO.class) {
                if (instance == null) {
                    instance = new PayDAO();
                }
            }
        }
        return instance;
    }

    /**
     * 插入新的支付宝订单 先删除同一item同会员的订单
     */
    public void insertNewAlipay(AlipayEntity alipay) throws SQLException {
        // Deleting first means that, for orders added through this method, at most one order row
        // exists per item id, type and member, and the newest order replaces the older one.
        delAlipayOrderByItem(alipay.id, alipay.type, alipay.memberId);
        insertAlipayOrder(alipay);
    }

    /**
     * 删除支付宝订单(ItemID, ItemType, memberID)
     */
    private void delAlipayOrderByItem(int itemID, int itemType, int memberID) throws SQLException {
        // Matches the same key as deleteAlipayOrderByMember(int, int, int), so both remove exactly
        // the rows insertNewAlipay would replace.
        String where = "id = ? and type = ? and member_id = ?";
        String[] args = new String[] {String.valueOf(itemID),String.valueOf(itemType),String.valueOf(memberID)};

        BookshelfDatabase.getInstance().delete("alipay", where, args);
    }

    /**
     * 插入新的支付宝订单
     */
    private void insertAlipayOrder(AlipayEntity alipay) throws SQLException {
        // Each field of the entity maps to one column; buyTime goes into "time" and outTradeNo
        // into "order_no", which getSuccessOrderList reads back later.
        ContentValues v = new ContentValues();
        v.put("id", alipay.id);
        v.put("type", alipay.type);
        v.put("company_id", alipay.companyId);
        v.put("company_identifier", alipay.companyIdentifier);
        v.put("identifier", alipay.identifier);
        v.put("member_id", alipay.memberId);
        // Every new order starts at status 0, one of the two states hasErrorPayOrder counts as
        // unfinished until a later update changes it.
        v.put("pay_status", 0);
        v.put("price", alipay.price);
        v.put("order_no", alipay.outTradeNo);
        v.put("time", alipay.buyTime);
        v.put("name", alipay.name);

        BookshelfDatabase.getInstance().insert("alipay", "id", v);
    }

    /**
     * 根据会员ID、item ID和类型 更新订单状态
     */
    public void updateAlipayOrder(AlipayEntity ali, int status) throws SQLException {

            // The caller chooses the status, so this can set any state; the row is found by
            // member, item id and type, the same key used on insert.
            String where = "member_id = ? and id = ? and type = ? ";
            String[] args = new String[]{String.valueOf(ali.memberId), String.valueOf(ali.id), String.valueOf(ali.type)};

            ContentValues v = new ContentValues();
            v.put("pay_status", status);

            BookshelfDatabase.getInstance().update("alipay", v, where, args);

    }

    /**
     * 更新订单为成功
     */
    public void updateAlipayOrderSuccess(int itemType, int itemId, int memberId) throws SQLException {

            ContentValues v = new ContentValues();
            String where = "type = ? and member_id = ? and id = ?";
            String[] args = new String[]{String.valueOf(itemType), String.valueOf(memberId), String.valueOf(itemId)};


            // Status 2 is the value getSuccessOrderList selects, so rows marked here are the ones
            // handed back for checking with the server.
            v.put("pay_status", 2);

            BookshelfDatabase.getInstance().update("alipay", v, where, args);

    }

    /**
     * 删除支付宝订单(根据用户和itemID)
     */
    public void deleteAlipayOrderByMember(int itemID, int type, int memberID) throws SQLException {

            String where = "id = ? and type = ? and member_id = ?";
            String[] args = new String[]{String.valueOf(itemID), String.valueOf(type), String.valueOf(memberID)};

            BookshelfDatabase.getInstance().delete("alipay", where, args);

    }

    /**
     * 删除支付宝订单(memberID)
     */
    public void deleteAlipayOrderByMember(int memberID) throws SQLException {

            // Removes every order of the member whatever its item or status; deleteGuestPurchase
            // uses this to clear a guest's orders.
            String where = "member_id = ?";
            String[] args = new String[]{String.valueOf(memberID)};

            BookshelfDatabase.getInstance().delete("alipay", where, args);

    }

    /**
     * 是否有未完成的订单
     */
    public boolean hasErrorPayOrder(int memberId) throws SQLException {
        
        int size = 0;
        // Runs before the count and has no member filter, so every order at status 1 is removed
        // for all members each time this is called.
        BookshelfDatabase.getInstance().delete("alipay", "pay_status = 1", null);
        // Statuses 3 and 0 count as unfinished; for example a member with one row at 0 and one at
        // 2 gets true, and a member with only rows at 2 gets false.
        String where = "member_id = ? and (pay_status = ? or pay_status = ?)";
        String args[] = new String[]{String.valueOf(memberId), String.valueOf(3), String.valueOf(0)};
        // Only the number of matching rows matters, so the query fetches just the id column.
        Cursor cursor = BookshelfDatabase.getInstance().query("alipay", new String[]{"id"}, where, args, null, null, null);
        if (cursor != null) {
        	try {
        		// The inner catch wraps cursor errors in SQLException, and the outer catch closes
        		// the database before rethrowing, so a failure still closes it.
        		try {
        			size = cursor.getCount();
        			cursor.close();
        		} catch (Exception e) {
        			throw new SQLException("fail to delete fail alipay", e);
        		}
        	} catch (Throwable e) {
        		BookshelfDatabase.getInstance().closeDatabase();
        		throw e;
        	}
        }
        BookshelfDatabase.getInstance().closeDatabase();
        // Nonzero means at least one unfinished order; a null cursor leaves size at 0 and gives
        // false.
        return size != 0;
    }

    /**
     * 获取需要向服务器验证的订单
     */
    public ArrayList<AlipayEntity> getSuccessOrderList(int memberId) throws SQLException {
        ArrayList<AlipayEntity> list = new ArrayList<>();
        String where = "member_id = ? AND pay_status = ?";
        String[] args = new String[] {String.valueOf(memberId), String.valueOf(2)};
        // Only the type, id and order number columns are fetched, because those are the only row
        // values the built entities use.
        Cursor cursor = BookshelfDatabase.getInstance().query("alipay", new String[] {"type","id","order_no"}, where, args, null, null, null);
        
        if (cursor != null) {
        	try {
        		try {
        			while (cursor.moveToNext()) {
        				int itemType = cursor.getInt(cursor.getColumnIndex("type"));
        				int itemId = cursor.getInt(cursor.getColumnIndex("id"));
        				String orderNo = cursor.getString(cursor.getColumnIndex("order_no"));
        				// Only order number, member, item id and item type come from the row;
        				// every other constructor argument is a fixed zero or empty string, so
        				// callers must not rely on price, name or company here.
        				AlipayEntity a = new AlipayEntity(0, "", "", "", orderNo, "", 0, memberId, itemId, itemType, 0, 0, "", "", "", "", "", "", "", 0);
        				list.add(a);
        			}
        			cursor.close();
        		} catch (Exception e) {
        			throw new SQLException("fail to get alipay alipaySuccess list", e);
        		}
        	} catch (Throwable e) {
        		BookshelfDatabase.getInstance().closeDatabase();
        		throw e;
        	}
        }
        
        BookshelfDatabase.getInstance().closeDatabase();
        return list;
    }

    /**
     * 订阅系列(type=2)，获取已购买且未过期的系列中的书籍ID，以逗号分隔
     * 用购买记录与系列书籍做联查
     */
    public String getPayedSeriesBookIdStr() throws SQLException {
        StringBuilder sb = new StringBuilder();
        if (MyApplication.instance.member != null) {
            // Seconds since the epoch, in the same unit that the expiration_time comparison in the
            // join expects.
            long curT = System.currentTimeMillis() / 1000;
            // Joins each series book row to an unexpired purchase of that series (buy_record type
            // 2) by the current member, giving the ids of books reached through bought series.
            String sql = " SELECT s.series_book_id FROM series AS s " +
                    " INNER JOIN buy_record AS b ON b.member_id = ? AND b.type = ? " +
                    " AND s.series_id = b.id AND b.expiration_time > ?";
            String[] args = new String[]{String.valueOf(MyApplication.instance.member.id), String.valueOf(2), String.valueOf(curT)};
            Cursor cursor = BookshelfDatabase.getInstance().rawQuery(sql, args);

            if (cursor != null) {
            	try {
            		try {
            			while (cursor.moveToNext()) {
            				String bookId = cursor.getString(cursor.getColumnIndex("series_book_id"));
            				if (!TextUtils.isEmpty(bookId)) {
            					// Builds a trailing-comma list; for rows "12", empty and "15" it
            					// becomes "12,15," and the final comma is cut below, giving
            					// "12,15".
            					sb.append(bookId).append(",");
            				}
            			}
            			cursor.close();
            		} catch (Exception e) {
            			throw new SQLException("fail to get payed series book id str", e);
            		}
            	} catch (Throwable e) {
            		BookshelfDatabase.getInstance().closeDatabase();
            		throw e;
            	}
            }
            BookshelfDatabase.getInstance().closeDatabase();
            // The guard stops deleteCharAt from failing when no id was appended; with no member
            // logged in an empty string comes back.
            if (sb.length() != 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        return sb.toString();
    }

    /**
     * 根据会员ID、ID和类型，从本地数据库获取购买状态
     */
    public int getItemPayStatus(int memberId, int id, int type, String payedStr) throws SQLException {
        //如果是单本书，并且在 附属的订购的set 里，也算购买
        if (type == 1 && !TextUtils.isEmpty(payedStr)) {
            // Splitting "12,15" gives ["12","15"], and a book whose id is 15 is then found by
            // exact string match.
            String[] tmp = payedStr.split(",");
            ArrayList<String> tmpList = new ArrayList<>();
            Collections.addAll(tmpList, tmp);
            // A single book found in a bought series counts as bought (2) with no buy_record query
            // at all.
            if (!tmpList.isEmpty() && tmpList.contains(String.valueOf(id))) {
                return 2;
            }
        }

        // Only rows whose expiration_time is later than now count, so expired purchases fall back
        // to 1.
        long curT = System.currentTimeMillis() / 1000;
        int size = 0;
        String where = "type = ? AND id = ? AND member_id = ? AND buy_company_id = ? AND expiration_time > ?";
        // The query is also scoped to the running app's companyId, so purchases stored under
        // another buy_company_id are not seen.
        String[] args = new String[]{String.valueOf(type), String.valueOf(id), String.valueOf(memberId), String.valueOf(MyApplication.instance.appInfo.companyId), String.valueOf(curT)};
        Cursor cursor = BookshelfDatabase.getInstance().query("buy_record", new String[]{"id"}, where, args, null, null, null);
        
        if (cursor != null) {
        	try {
        		try {
        			size = cursor.getCount();
        			cursor.close();
        		} catch (Exception e) {
        			throw new SQLException("fail to get bs payed", e);
        		}
        	} catch (Throwable e) {
        		BookshelfDatabase.getInstance().closeDatabase();
        		throw e;
        	}
        }

        BookshelfDatabase.getInstance().closeDatabase();
        // 2 means bought and 1 means not bought; insertOrUpdatePurchaseByMsgList relies on 1 to
        // spot items that still need a record.
        return size != 0 ? 2 : 1;
    }

    /**
     * Builds the current member's purchase list, newest first by "time", for the running app's
     * company, filling download status and the linked goods for each row; with no member an empty
     * list is returned.
     */
    public ArrayList<Purchase> getPurchaseInBookStore() throws SQLException {
    	
        ArrayList<Purchase> list = new ArrayList<>();
        if (MyApplication.instance.member == null) {
            return list;
        }

        // The bought-series book id list is built once, before the cursor is opened, and shared by
        // every getGoodsForBuyRecord call in the loop.
        String payedStr = getPayedSeriesBookIdStr();
        String where = "member_id = ? AND buy_company_id = ?";
        String[] args = new String[]{String.valueOf(MyApplication.instance.member.id), String.valueOf(MyApplication.instance.appInfo.companyId)};
        String orderBy = "time DESC";
        // A null column list fetches every column, since the loop reads nearly all of them to
        // build each Purchase.
        Cursor c = BookshelfDatabase.getInstance().query("buy_record", null, where, args, null, null, orderBy);

        int downStatus;
        if (c != null) {
        	try {
        		try {
        			while (c.moveToNext()) {

        				int id = c.getInt(c.getColumnIndex("id"));
        				int type = c.getInt(c.getColumnIndex("type"));
        				double price = c.getDouble(c.getColumnIndex("price"));
        				String name = c.getString(c.getColumnIndex("name"));
        				String category = c.getString(c.getColumnIndex("category_name"));
        				String cover = c.getString(c.getColumnIndex("cover"));
        				String author = c.getString(c.getColumnIndex("author"));
        				long buyTime = c.getLong(c.getColumnIndex("time"));
        				int comId = c.getInt(c.getColumnIndex("company_id"));
        				String comIdentifier = c.getString(c.getColumnIndex("company_identifier"));
        				String identifier = c.getString(c.getColumnIndex("identifier"));
        				int buyComId = c.getInt(c.getColumnIndex("buy_company_id"));
        				long validPeriod = c.getLong(c.getColumnIndex("valid_period"));
        				long expirationTime = c.getLong(c.getColumnIndex("expiration_time"));
        				int goodsType = c.getInt(c.getColumnIndex("goods_type"));
        				//根据item类型，获取downloadStatus
        				downStatus = getItemDownStatus(id, type);
        				// Null for types other than 1 and 2, and possibly null when the item is
        				// not found; the stored row values then stay as they are.
        				Goods goods = getGoodsForBuyRecord(id, type, payedStr);
        				Purchase p = new Purchase(id, identifier, comId, comIdentifier, buyComId, type, buyTime, name, cover, author, category, price, downStatus, goodsType, validPeriod, expirationTime, goods);
        				boolean isBook = type == 1;
        				// When goods were found, its name, cover, author and valid period replace
        				// the values copied from buy_record.
        				if (goods != null) {
        					p.name = goods.name;
        					// Books keep their cover while series use the thumb; the Series cast
        					// is reached only when goods is not null and the type is not 1, which
        					// getGoodsForBuyRecord produces only for type 2.
        					p.cover = isBook ? goods.cover : ((Series) goods).thumb;
        					p.author = isBook ? ((Book) goods).author : "";
        					p.validPeriod = goods.validPeriod;
        					if (isBook) {
        						// Only books take their goods type from the goods object; series
        						// keep the goods_type column value.
        						goodsType = ((Book) goods).type;
        						p.goodsType = goodsType;
        					}
        				}
        				list.add(p);
        			}
        			c.close();
        		} catch (Exception e) {
        			throw new SQLException("fail to get purchase", e);
        		}
        	} catch (Throwable e) {
        		BookshelfDatabase.getInstance().closeDatabase();
        		throw e;
        	}
        }
        
        BookshelfDatabase.getInstance().closeDatabase();
        return list;
    }

    /**
     * 根据buyRecord，获取其引用的物件
     */
    public Goods getGoodsForBuyRecord(int id, int type, String payedStr) throws SQLException {
        Goods goods = null;
        if (type == 1) {
            goods = BookStoreAndSetDAO.getInstance().getMyBookById(id, true, 2, payedStr, false, false);
        } else if (type == 2) {
            goods = BookStoreAndSetDAO.getInstance().getSeriesById(id, 2, true, payedStr, false, 0);
        }
        return goods;
    }

    /**
     * Returns one entry per purchase in the same order: a fully loaded Series for type 2 and an
     * empty Book for anything else, so indexes line up with the input list.
     */
    public ArrayList<Goods> getSeriesGoodsListByPurchase(ArrayList<Purchase> purchaseArrayList) throws SQLException {
        ArrayList<Goods> goods = new ArrayList<>();
        for (Purchase purchase : purchaseArrayList) {
            if (purchase.type == 2) {
                // The bought-series id string is rebuilt for every series purchase, each time with
                // its own query and database close.
                String payedStr = PayDAO.getInstance().getPayedSeriesBookIdStr();
                Series series = BookStoreAndSetDAO
                        .getInstance()
                        .getSeriesById(purchase.id,
                                    1,
                                        false,
                                            payedStr,
                                                true,
                                                    -1);
                goods.add(series);
            } else {
                // The empty Book only holds the position so that indexes match the purchase list.
                goods.add(new Book());
            }
        }
        return goods;
    }

    /**
     * 获取书或系列的下载状态
     */
    private int getItemDownStatus(int itemId, int itemType) throws SQLException {

        int downStatus;
        // Type 1 reads the book's download state from BookViewerWorker; every other type is
        // treated as a series and takes the first element of the array from
        // calculateSeriesDownloadStatus.
        if (itemType == 1) {
            BookDownloadInfo downloadInfo = BookViewerWorker.getInstance().getBookDownloadInfo(itemId);
            downStatus = downloadInfo.dStatus;
        } else {
            //系列
            Series series = BookStoreAndSetDAO.getInstance().getSeriesById(itemId, 1, false, "", true, -1);
            int[] returnArr = BookshelfDAO.getInstance().calculateSeriesDownloadStatus(series, -1);
            downStatus = returnArr[0];
        }
        return downStatus;
    }

    /**
     * 插入购买记录（同会员已存在则更新）
     */
    public void insertOrUpdatePurchaseWhileSuccessDuplicate(int itemType, int itemId, int memberId, int comId, String comIdentifier, String identifier, String name, long buyTime, double price, String author, String category, String cover, long validPeriod, long expirationTime, int goodsType) throws SQLException {
 
        ContentValues v = new ContentValues();
        // The buy company is always the running app's companyId, whatever company the item itself
        // belongs to.
        setCommonBuyRecordValues(v, MyApplication.instance.appInfo.companyId, comId, comIdentifier, identifier, buyTime, name, validPeriod, expirationTime, goodsType);
        v.put("price", price);

        // An expiration of -1 with a nonzero valid period computes one in days: validPeriod 30
        // adds 30 × 86400 = 2,592,000 to the server time from PrefsWorker.
        if (expirationTime == -1 && validPeriod != 0) {
            long curT = PrefsWorker.getServerTime();
            long expTime = curT + validPeriod * 86400;
            v.put("expiration_time", expTime);
        }

        // The update branch writes only the common fields, price and any computed expiration;
        // author, cover and category are written only when a new row is inserted.
        if (purchaseIsExist(itemId, itemType, memberId)) {
            String where = "id = ? AND type = ? AND member_id = ? AND buy_company_id = ?";
            String[] args = new String[]{String.valueOf(itemId), String.valueOf(itemType), String.valueOf(memberId), String.valueOf(MyApplication.instance.appInfo.companyId) };

            // The where clause includes buy_company_id, matching the key purchaseIsExist checked
            // just before.
            BookshelfDatabase.getInstance().update("buy_record", v, where, args);

        } else {
            //添加item_id
            v.put("id", itemId);
            //添加会员ID
            v.put("member_id", memberId);
            //item类型
            v.put("type", itemType);
            //作者
            if (!TextUtils.isEmpty(author)) {
                v.put("author", author);
            }
            //图片
            if (!TextUtils.isEmpty(cover)) {
                v.put("cover", cover);
            }
            //分类
            if (!TextUtils.isEmpty(category)) {
                v.put("category_name", category);
            }

            BookshelfDatabase.getInstance().insert("buy_record", "id", v);
        }
    }

    /**
     * 根据消息更新 新增的购买记录
     */
    public void insertOrUpdatePurchaseByMsgList(ArrayList<Message> msgList, int memberID) throws SQLException {
        // One ContentValues is reused for every message; setBuyRecordValues clears it first, so no
        // field from an earlier message carries over.
        ContentValues v = new ContentValues();
        boolean newPurchase = false;

        // Opens the database around the whole loop, and the finally block below closes it even
        // when a message fails.
        BookshelfDatabase.getInstance().openDatabase();
        // Built once and passed to every getItemPayStatus call so that books inside bought series
        // already count as bought.
        String payedStr = getInstance().getPayedSeriesBookIdStr();
        try {
            for (Message msg : msgList) {
                // Messages without goods, or whose goods are neither Book nor Series, are skipped.
                if (msg.goods == null) continue;
                if (msg.goods instanceof Book) {
                    //书
                    //购买状态
                    if (msg.goods.payed != 2) continue;
                    //是否已经是购买记录
                    if (getItemPayStatus(msg.memberId, msg.goods.id, 1, payedStr) == 1) {
                        // Reached only when the message reports the item as paid (2) but the local
                        // check still says 1, so each record written here is a purchase not yet
                        // stored.
                        insertOrUpdateBuyRecordByMsg(msg.memberId, v, msg, 1, ((Book) msg.goods).author, "", ((Book) msg.goods).type);
                        newPurchase = true;
                    }
                } else if (msg.goods instanceof Series) {
                    //系列
                    //购买状态
                    if (msg.goods.payed != 2) continue;
                    //是否已经是购买记录
                    if (getItemPayStatus(msg.memberId, msg.goods.id, 2, payedStr) == 1) {
                        insertOrUpdateBuyRecordByMsg(msg.memberId, v, msg, 2, "", "", -1);
                        newPurchase = true;
                    }
                }
            }
        } catch (Exception e) {
            throw new SQLException("insert or update purchase by msg list error", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        // The buy list is fetched again only after the database is closed, and only if at least
        // one record was written.
        if (newPurchase) {
            //重新获取购买记录
            AlipayWorker.getBuyList(memberID);
        }
    }

    /**
     * 根据激活结果 更新购买记录
     */
    public void insertOrUpdateBuyRecordByActivate(QRResult qrResult, int goodsType, String author
            , String cover, long validPeriod) throws SQLException {

        ContentValues v = new ContentValues();

        // The server time is used as the purchase time and, when validPeriod is nonzero, as the
        // base for the computed expiration.
        long nowTime = PrefsWorker.getServerTime();
        setBuyRecordValues(qrResult.userId, v, qrResult.companyId, qrResult.companyId, qrResult.companyIdentifier
                , qrResult.itemIdentifier, nowTime, "", qrResult.itemId, qrResult.itemType
                , author, cover, "", goodsType, validPeriod, -1);

        // Passing -1 as the expiration makes insertOrUpdateBuyRecord derive it from valid_period
        // when that is nonzero.
        insertOrUpdateBuyRecord(qrResult.userId, v, qrResult.itemId, qrResult.itemType, -1);

    }

    /**
     * 根据消息 更新购买记录
     */
    private void insertOrUpdateBuyRecordByMsg(int memberId, ContentValues v, Message msg, int type, String author, String category, int goodsType) throws SQLException {
    	// Server time from PrefsWorker is stored as the purchase time; with expiration -1 the end
    	// date comes from the goods' valid period.
    	long nowTime = PrefsWorker.getServerTime();
        setBuyRecordValues(memberId, v, MyApplication.instance.appInfo.companyId, msg.goods.companyId, msg.goods.companyIdentifier
                , msg.goods.identifier, nowTime, msg.goods.name, msg.goods.id, type, author, msg.goods.cover, category, goodsType, msg.goods.validPeriod, -1);

        insertOrUpdateBuyRecord(memberId, v, msg.goods.id, type, -1);

    }

    /**
     * 更新购买记录
     */
    public void insertOrUpdateBuyRecordByPurchaseList(ArrayList<Purchase> serverPurchase, int memberId) throws SQLException {
        ContentValues v = new ContentValues();

        //遍历服务器上的购买记录 如果本地不存在则插入 如果存在则更新
        for (Purchase p : serverPurchase) {
            // Each server record refills the shared ContentValues and is then inserted or updated;
            // its own expirationTime is passed on, so a value other than -1 is stored as sent.
            setBuyRecordValues(memberId, v, p.buyCompanyId, p.companyId, p.companyIdentifier, p.identifier, p.buyTime, p.name
                    , p.id, p.type, p.author, p.cover, p.category, p.goodsType, p.validPeriod, p.expirationTime);
            insertOrUpdateBuyRecord(memberId, v, p.id, p.type, p.expirationTime);
        }
    }


    /**
     * An expiration of -1 leaves expiration_time out of the values, so an update keeps the stored
     * value and callers can compute one; every other field is always written.
     */
    private void setCommonBuyRecordValues(ContentValues v, int buyCompanyId, int companyId, String companyIdentifier
            , String identifier, long buyTime, String name, long validPeriod, long expriationTime, int goodsType) {
        // Only -1 is treated as "none"; 0 or any other value is stored as given.
        if (expriationTime != -1) {
            v.put("expiration_time", expriationTime);
        }
        v.put("valid_period", validPeriod);
        v.put("company_id", companyId);
        v.put("buy_company_id", buyCompanyId);
        v.put("company_identifier", companyIdentifier);
        v.put("identifier", identifier);
        v.put("time", buyTime);
        v.put("name", name);
        v.put("goods_type", goodsType);
    }

    /**
     * Fills a full buy_record row: the common fields plus id, member and type, with author, cover
     * and category added only when not empty, so empty strings never overwrite stored text on
     * update.
     */
    public void setBuyRecordValues(int memberId, ContentValues v, int buyCompanyId, int companyId, String companyIdentifier
            , String identifier, long buyTime, String name, int id, int type
            , String author, String cover, String category, int goodsType, long validPeriod, long expriationTime) {
        // Clearing first lets callers reuse one ContentValues across many records.
        v.clear();
        setCommonBuyRecordValues(v, buyCompanyId, companyId, companyIdentifier, identifier, buyTime, name, validPeriod, expriationTime, goodsType);
        v.put("id", id);
        v.put("member_id", memberId);
        v.put("type", type);

        if (!TextUtils.isEmpty(author)) {
            v.put("author", author);
        }
        if (!TextUtils.isEmpty(cover)) {
            v.put("cover", cover);
        }
        if (!TextUtils.isEmpty(category)) {
            v.put("category_name", category);
        }
    }

    /**
     * Decides insert or update from purchaseIsExist, and when expirationTimeTmp is -1 first
     * derives expiration_time from the valid_period already in the values.
     */
    public void insertOrUpdateBuyRecord(int memberId, ContentValues v, int itemId, int type, long expirationTimeTmp) throws SQLException {

        // Checked before any change to the values; the check is scoped to the app's companyId
        // through purchaseIsExist.
        boolean hasPurchase = purchaseIsExist(itemId, type, memberId);

        // A null or zero valid_period leaves expiration_time out of the values when the caller
        // passed -1.
        if (expirationTimeTmp == -1) {
            Long validPeriodTmp = v.getAsLong("valid_period");
            if (validPeriodTmp != null && validPeriodTmp != 0) {
                long curT = PrefsWorker.getServerTime();
                // Valid period in days becomes seconds: 7 days gives server time + 604,800.
                long expTime = curT + validPeriodTmp * 86400;
                v.put("expiration_time", expTime);
            }
        }

        // The update matches on item id, type and member; the insert relies on the values already
        // holding id, member_id and type from setBuyRecordValues.
        if (hasPurchase) {
            String where = "id = ? AND type = ? AND member_id = ?";
            String[] args = new String[]{String.valueOf(itemId), String.valueOf(type), String.valueOf(memberId)};
            BookshelfDatabase.getInstance().update("buy_record", v, where, args);

        } else {
            BookshelfDatabase.getInstance().insert("buy_record", "id", v);
        }
    }

    /**
     * 购买记录是否存在
     */
    public boolean purchaseIsExist(int itemId, int itemType, int userId) throws SQLException {
        // True when at least one buy_record row has this item id, type and member under the
        // running app's companyId; a null cursor gives false.
        boolean isExist = false;

        String[] cols = new String[]{"id"};
        String where = "id = ? AND type = ? AND member_id = ? AND buy_company_id =?";
        // The companyId comes from the app info, so the same item bought under another company is
        // not counted.
        String[] args = new String[]{String.valueOf(itemId), String.valueOf(itemType), String.valueOf(userId), String.valueOf(MyApplication.instance.appInfo.companyId)};
        Cursor cursor = BookshelfDatabase.getInstance().query("buy_record", cols, where, args, null, null, null);

        if (cursor != null) {
        	try {
        		try {
        			if (cursor.getCount() != 0) {
        				isExist = true;
        			} else {
        				isExist = false;
        			}
        			cursor.close();
        		} catch (Exception e) {
        			throw new SQLException("fail purchase is exist", e);
        		}
        	} catch (Throwable e) {
        		BookshelfDatabase.getInstance().closeDatabase();
        		throw e;
        	}
        }

        BookshelfDatabase.getInstance().closeDatabase();
        return isExist;
    }

    /**
     * 删除游客的购买记录和支付宝订单
     */
    public void deleteGuestPurchase(int loginMemberId) throws SQLException {
        // -1 marks "no guest found", and all the deletes below are skipped then.
        int guestId = -1;

        // Looks up members whose member_type is 2; when several match, only the first row is used.
        Cursor cursor = BookshelfDatabase.getInstance().query("member",
                new String[]{"member_id"},
                "member_type = ?",
                new String[]{String.valueOf(2)},
                null, null, null);

        if (cursor != null) {
        	try {
        		try {
        			// moveToNext is false on an empty result, leaving guestId at -1.
        			if(cursor.moveToNext()) {
        				guestId = cursor.getInt(cursor.getColumnIndex("member_id"));
        			}
        			cursor.close();
        		} catch (Exception e) {
        			LogTool.error(e);
        			throw new SQLException("delete guest purchase error");
        		}
        	} catch (Throwable e) {
        		BookshelfDatabase.getInstance().closeDatabase();
        		throw e;
        	}
        }
        
        BookshelfDatabase.getInstance().closeDatabase();

        // The guest lookup has closed the database before the deletes, so each delete runs on its
        // own.
        if (guestId != -1) {
            String where = "member_id = ?";
            ContentValues cv = new ContentValues();
            cv.put("member_id", loginMemberId);
            // Removes every purchase record of the guest, then all the guest's order rows through
            // deleteAlipayOrderByMember.
            BookshelfDatabase.getInstance().delete("buy_record", where, new String[]{String.valueOf(guestId)});
            //删除游客的订单
            deleteAlipayOrderByMember(guestId);
        }
    }
}
