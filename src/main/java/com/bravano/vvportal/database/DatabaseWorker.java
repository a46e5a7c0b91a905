/*
 * Static entry points that run user-token and bookshelf DAO calls, mostly off the caller's thread.
 * Most methods wrap one DAO call in a Runnable on MyApplication.instance.executorService and log
 * any exception through LogTool.error, so callers get back neither a result nor an error. The two
 * shelf-removal methods use AsyncTask.SERIAL_EXECUTOR instead, which runs its tasks one at a time
 * in submission order. addCollSync, insertReadRecord, whetherUpdateCategory and
 * constructIdWithOrSql run on the caller's thread, and addCollSync passes a successful insert on
 * to DetailWorker.checkItemExistByItemId. viewerCollBook reports its outcome only by setting
 * fields on MyApplication.instance.
 */
package com.bravano.vvportal.database;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.UserTokenDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.entity.QRResult;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.uiworker.DetailWorker;

import java.sql.SQLException;
import java.util.ArrayList;

public class DatabaseWorker {

    /**
     * Returns at once and the write happens later on the same Member object, so any field the
     * caller changes before the task runs is what the DAO sees.
     */
    public static void updateMemberWhenLogin(final Member m) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    UserTokenDAO.getInstance().updateMemberLogin(m);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }
    public static void updateMemberWhenSaveInfo(final Member member) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    UserTokenDAO.getInstance().updateMemberWhenSaveInfo(member);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public static void updateMemberWhenGetUserInfo(final Member member) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    UserTokenDAO.getInstance().updateMemberWhenGetUserInfo(member);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Returns before the DAO logout runs, so a read made right after this call can still see the
     * state from before logout.
     */
    public static void logout() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    UserTokenDAO.getInstance().logout();
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public static void updateApiTimeAsync(final int apiId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    UserTokenDAO.getInstance().updateApiTime(apiId);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Drops the id that addCollSync returns. Exceptions other than SQLException that escape
     * addCollSync, such as those from DetailWorker, are caught and logged here.
     */
    public static void addCollAsync(final int memberId, final int id, final int type, final int bookCompanyId, final String companyIdentifier, final String identifier, final QRResult isQRCode) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DatabaseWorker.addCollSync(memberId, id, type, bookCompanyId, companyIdentifier, identifier, isQRCode);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Returns the DAO's id, or -1 when the DAO returns -1 or throws SQLException. Other exceptions
     * are not caught here and reach the caller.
     */
    public static long addCollSync(int memberId,int id,int type,int bookCompanyId,String bookCompanyIdentifier,String identifier,QRResult isQRCode) {
        long collId = -1;
        try {
            collId = BookStoreAndSetDAO.getInstance().insertCollWithCollCheck(memberId, id, type);
            // The item check runs only when the result is not -1, so a -1 result or a failed
            // insert never reaches DetailWorker.
            if(collId != -1) {
                DetailWorker.checkItemExistByItemId(id,type,bookCompanyId,bookCompanyIdentifier,identifier,isQRCode);
            }
        } catch (SQLException e) {
            LogTool.error(e);
        }
        return collId;
    }

    /**
     * Runs on the caller's thread, unlike most methods here, so it blocks for the DAO write. Every
     * exception is logged and swallowed.
     */
    public static void insertReadRecord(int bookId, int page) {
        try {
            BookStoreAndSetDAO.getInstance().insertReadRecord(bookId, page);
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    public static void setMessageReadById(final int messageId, final int userId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookStoreAndSetDAO.getInstance().updateMessageReadById(messageId, userId);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public static void putKeywordList(final ArrayList<String> keywordList) {
        // Null or empty input returns without queuing a task.
        if(keywordList == null || keywordList.isEmpty()) {
            return;
        }

        // The task holds the caller's list rather than a copy, so changes made to it before the
        // task runs reach the DAO.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookStoreAndSetDAO.getInstance().putKeywordList(keywordList);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }


    public static void putSearchRecord(final String searchWord) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookStoreAndSetDAO.getInstance().putSearchRecord(searchWord);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public static void clearSearchRecord() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookStoreAndSetDAO.getInstance().clearSearchRecord();
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Read records are removed by book id. Type 1 means the goods is a single item. Any other type
     * is cast to Series, and every book in it is removed. It runs after delCollBookFromList, on
     * the same serial executor, so the shelf refresh it sends follows both deletes.
     */
    public static void removeRecordByItem(final ShelfItem item) {
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Integer> recordIds = new ArrayList<>();
                    // Any type other than 1 is cast to Series. A failed cast or a null item throws
                    // inside the try and is only logged.
                    if (item.type == 1) {
                        recordIds.add(item.goods.id);
                    } else {
                        Series s = (Series) item.goods;
                        for (Book mBook : s.mBooks) {
                            recordIds.add(mBook.id);
                        }
                    }
                    BookStoreAndSetDAO.getInstance().deleteReadRecordByIds(recordIds);
                } catch (Exception e) {
                   LogTool.error(e);
                }
                // This sits outside the try, so the refresh broadcast goes out even when building
                // the id list or the delete failed.
                BroadcastTool.sendBSRefresh();
            }
        });
    }

    public static void delCollBookFromList(final ArrayList<ShelfItem> toRemove) {
        // SERIAL_EXECUTOR is process-wide and runs one task at a time in submission order, so this
        // delete finishes before any serial task queued after it starts.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookStoreAndSetDAO.getInstance().delCollBookFromList(toRemove);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public static void setAddCountDef(final int id) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookStoreAndSetDAO.getInstance().setAddCountDef(id);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Splits the first argument on commas and joins "str = piece" terms with "or". Pieces are
     * appended as given, without trimming or quoting, and null or empty input gives an empty
     * builder.
     */
    public static StringBuilder constructIdWithOrSql(String columnsNames,String str){

        StringBuilder sb = new StringBuilder();
        if(columnsNames==null){
            return sb;
        }

        String[] id_arr = columnsNames.split(",");
        // The check comes after split because an empty string would otherwise split into one empty
        // piece and yield " id =  ".
        if(TextUtils.isEmpty(columnsNames)){
            return sb;
        }

        for (String anId_arr : id_arr) {
            sb.append(" ").append(str).append(" = ").append(anId_arr).append(" or");
        }
        // The two deletes strip the final "or" and leave a trailing space, so ("3,7", "id") gives
        // " id = 3 or id = 7 ". String.split drops trailing empty pieces, so "3," gives " id = 3
        // ".
        sb.deleteCharAt(sb.length()-1);
        sb.deleteCharAt(sb.length()-1);

        return sb;
    }


    /**
     * Only type 1 touches the DAO. It returns true once the call completes, ignoring the DAO's own
     * result, and false on SQLException; type 2 and every other type return false.
     */
    public static boolean whetherUpdateCategory(int total,int type,int count){

        if(type == 1){
            try {
                BookStoreAndSetDAO.getInstance().whetherUpdateCategory(total, count);
                return true;
            } catch (SQLException e) {
                LogTool.error(e);
            }
        }else if(type == 2){
            return false;
        }
        return false;
    }

    /**
     * When the DAO returns something other than -1, this sets
     * MyApplication.instance.viewerCollBookSuccess and viewerCollBookId; otherwise both keep their
     * previous values.
     */
    public static void viewerCollBook(final int bookId){

        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (BookStoreAndSetDAO.getInstance().whetherAddCollInViewerLogin(bookId) != -1) {
                        MyApplication.instance.viewerCollBookSuccess = true;
                        MyApplication.instance.viewerCollBookId = bookId;
                    }
                } catch (Exception e) {
                    // Failures here go to printStackTrace rather than LogTool and leave both
                    // fields unchanged.
                    e.printStackTrace();
                }
            }
        });
    }
}
