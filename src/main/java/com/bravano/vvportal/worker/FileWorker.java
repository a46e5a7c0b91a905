/*
 * Helpers for the app's files on external storage. They clear the book, image-cache and head-image
 * directories by renaming each aside, deleting it and recreating it; read and write strings; write
 * crash reports; copy and unpack bundled assets; zip log and statistic files; and upload files
 * with HTTP PUT. For statistics, writeStatisticFile sends each event list through a per-type
 * writer, which adds the shared fields via putCommonDataToJson. It then hands the array to
 * writeJsonToFileAndDeleteData, which saves a .sta file and removes the matching database rows
 * through deleteStatisticData. Crash reports and statistic records both read app and member data
 * from MyApplication.instance.
 */
package com.bravano.vvportal.worker;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.dao.StatisticDAO;
import com.bravano.vvportal.download.DownloadTool;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.entity.StatisticAddToShelf;
import com.bravano.vvportal.statistic.entity.StatisticBookmark;
import com.bravano.vvportal.statistic.entity.StatisticClickAudio;
import com.bravano.vvportal.statistic.entity.StatisticClickLink;
import com.bravano.vvportal.statistic.entity.StatisticClickVideo;
import com.bravano.vvportal.statistic.entity.StatisticFirstWakeSleepApp;
import com.bravano.vvportal.statistic.entity.StatisticOpenCloseBook;
import com.bravano.vvportal.statistic.entity.StatisticShare;
import com.bravano.vvportal.statistic.entity.StatisticViewDetail;
import com.bravano.vvportal.statistic.entity.StatisticViewPage;
import com.bravano.vvportal.statistic.entity.StatisticWakeSleepApp;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.uidimension.DimensionTool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileWorker {

	/**
	 * Calls each FileTool directory getter in turn and discards the results. If one throws
	 * SdCardNotMountException, the remaining getters are skipped, the error is logged and a long
	 * toast shows the sd_card_error string.
	 */
	public static void initFileDirectory() {
		try {
			FileTool.getBookDir();
			FileTool.getHeadImgDir();
			FileTool.getImgCacheDir();
			FileTool.getStatisticHomeDir();
			FileTool.getErrorLogDir();
			FileTool.getErrorZipDir();

		}catch (SdCardNotMountException e) {
			LogTool.error(e);
			Toast.makeText(MyApplication.instance, R.string.sd_card_error,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The book lives in a directory named after its id, e.g. bookId 42 maps to <bookDir>/42.
	 * Nothing happens when that path is absent.
	 */
	public static void deleteBookById(int bookId) throws SdCardNotMountException {
		File bookFile = new File(FileTool.getBookDir().getAbsolutePath() + "/" + bookId);
		if(bookFile.exists()) {

			File deleteBookDir = new File(
					bookFile.getAbsolutePath() + "_delete"
							+ System.currentTimeMillis());

			// Renaming first moves the tree off the id path, so once the rename succeeds that path
			// no longer exists, even before the recursive delete of the renamed copy finishes.
			bookFile.renameTo(deleteBookDir);

			FileTool.deleteDir(deleteBookDir);
		}
	}

	/**
	 * Renames the whole book directory aside, deletes the renamed tree, then recreates an empty
	 * directory at the original path. Returns whatever FileTool.deleteDir reports for the renamed
	 * tree. Unlike the image and head-image variants, it does not check that the directory exists
	 * first.
	 */
	public static int deleteBookDir() throws SdCardNotMountException {
		int returnValue;

		//获取bookDir
		File bookDir = FileTool.getBookDir();

		//将bookDir重命名为 bookDir_delete+当前时间
		File deleteBookDir = new File(
				bookDir.getAbsolutePath() + "_delete"
						+ System.currentTimeMillis());

		bookDir.renameTo(deleteBookDir);

		//删除 deleteBookDir
		returnValue = FileTool.deleteDir(deleteBookDir);

		//新建BookDir文件夹
		bookDir.mkdirs();

		return returnValue;
	}

	/**
	 * Same rename, delete and recreate sequence for the image cache, skipped entirely when the
	 * cache directory does not exist. The millisecond suffix gives repeated calls distinct names.
	 */
	private static void deleteImageCache() {
		File imgCache = FileTool.getImgCacheDir();
		if (imgCache.exists()) {
			File deleteImgCache = new File(
					imgCache.getAbsolutePath() + "_delete"
							+ System.currentTimeMillis());
			imgCache.renameTo(deleteImgCache);

			FileTool.deleteDir(deleteImgCache);

			imgCache.mkdirs();

		}
	}

	/**
	 * Same sequence as deleteImageCache, applied to the head-image directory. The directory is
	 * recreated only when it existed beforehand.
	 */
	public static void deleteHeadImgDir() {
		File headDir = FileTool.getHeadImgDir();
		if (headDir.exists()) {
			File deleteHeadDir = new File(
					headDir.getAbsolutePath() + "_delete"
							+ System.currentTimeMillis());
			headDir.renameTo(deleteHeadDir);
			FileTool.deleteDir(deleteHeadDir);

			headDir.mkdirs();
		}
	}

	/**存储bitmap到storage中
	 * @param bm
	 * bitmap位图形式
	 */
	public static void saveHeadImg(Bitmap bm) {
		// The caller does not choose the destination; FileTool derives it from the current member.
		File file = FileTool.getHeadImgFileByMember();

		FileTool.saveBitmap(bm, file);
	}

	/**从file中读取String；
	 *
	 * @param file
	 * 存储String的File
	 * @return
	 * 获取的String
	 * @throws IOException
	 * 抛出异常
	 */
	public static String readStringFromFile(File file) throws IOException {
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(file));
			StringBuilder sb = new StringBuilder();
			// Only the first line is read, without its line terminator. An empty file yields "",
			// and a file holding "ab\ncd" yields "ab".
			String str = br.readLine();

			//noinspection ConstantConditions
			if (str != null) {
				sb.append(str);
			}

			return sb.toString();

		} finally {
			//noinspection ConstantConditions
			if (br != null)
				br.close();
		}
	}

	/**保存String到storage某个文件夹中
	 * @param str
	 * 待保存的String
	 * @param file
	 * 存储在指定的文件夹
	 * @throws IOException
	 * 抛出异常
	 */
	public static void writeStringToFile(String str, File file) throws IOException {

		BufferedWriter bw = null;

		try {
			// FileWriter without append replaces any existing content and uses the platform
			// default charset, as the reader above does.
			bw = new BufferedWriter(new FileWriter(file));
			bw.write(str);
			bw.flush();
		} finally {
			//noinspection ConstantConditions
			if (bw != null)
				bw.close();
		}
	}

	/**
	 * Writes a crash report for ex into a new .slog file in the error log directory, but only when
	 * external storage is mounted. Returns false only for null. Any other throwable returns true,
	 * even when storage is unmounted or the write fails, because IOExceptions here are printed and
	 * swallowed.
	 */
	public static boolean handleException(Throwable ex) {
		if (ex == null)
			return false;

		ex.printStackTrace();
		StackTraceElement[] stacks = ex.getStackTrace();
		String message = ex.getMessage();
		String localizedMessage = ex.getLocalizedMessage();

		if (FileTool.sdCardIsMounted()) {
			// Hashing a random UUID gives each report its own name, so earlier logs are not
			// overwritten.
			String errName = VVPMD5.md5(UUID.randomUUID().toString())
					+ ".slog";

			File errDir = FileTool.getErrorLogDir();

			if (!errDir.exists())
				errDir.mkdirs();

			File errFile = new File(errDir, errName);

			FileWriter fw = null;
			try {
				fw = new FileWriter(errFile);
				writeErrLog(stacks, message, localizedMessage, fw);

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fw != null) {
						fw.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return true;

	}

	/**
	 * Writes one key:value line per field, then the raw message and the localized message (printed
	 * as "null" when absent), then one line per stack frame. The caller owns fw and must close it.
	 */
	private static void writeErrLog(StackTraceElement[] stacks,
			String message, String localizedMessage, FileWriter fw)
			throws IOException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.CHINA);
		String date = sdf.format(new Date(System.currentTimeMillis()));

		// Without appInfo each app field is written as -1, and without a member user_id is -1, so
		// a report can still be produced before those objects are set.
		int appType = MyApplication.instance.appInfo == null ? -1
				: MyApplication.instance.appInfo.appType;

		String app_pkg_name = MyApplication.instance.appInfo == null ? "-1"
				: MyApplication.instance.appInfo.packageName;

		String app_token = MyApplication.instance.appInfo == null ? "-1"
				: MyApplication.instance.appInfo.appToken;

		String device_token = MyApplication.instance.appInfo == null ? "-1"
				: MyApplication.instance.appInfo.deviceToken;

		int uid = MyApplication.instance.member == null ? -1 :
				MyApplication.instance.member.id;

		fw.write("date:" + date + "\n");
		fw.write("app_name:" + MyApplication.instance.getString(R.string.app_name) + "\n");

		fw.write("app_id:1464744097\n");

		fw.write("app_version:2.10.2\n");

		fw.write("app_package_name:" + app_pkg_name + "\n");
		fw.write("app_type:" + appType + "\n");
		fw.write("app_market:" + MyApplication.instance.marketFlag + "\n");
		fw.write("app_token:" + app_token + "\n");
		fw.write("device_token:" + device_token + "\n");
		fw.write("user_id:" + uid + "\n");
		fw.write("os_version:" + Build.MODEL + "_"
				+ Build.VERSION.RELEASE + "\n");

		// Printed as true or false.
		fw.write("device_pad_type:" + DimensionTool.isPad() + "\n");
		fw.write(message + "\n");
		fw.write(localizedMessage + "\n");

		for (StackTraceElement stack : stacks) {
			String errLine = stack.toString() + "\n";
			fw.write(errLine);
		}

		fw.flush();

	}

	/**
	 * Recursively sums the byte lengths of regular files under a directory; directories themselves
	 * add nothing, and a missing path gives 0. Example: a directory with a 100-byte file and a
	 * subdirectory holding 50 bytes gives 150.
	 */
	public static long getFileSize(File dirOrFile) {
		long size = 0;
		if (dirOrFile.exists()) {
			File[] files = dirOrFile.listFiles();

			for (File f : files) {
				if (f.isDirectory()) {
					size += getFileSize(f);
				} else {
					size += f.length();
				}
			}

		}

		return size;
	}

	/**
	 * Extracts every entry of zipFile into destDir, creating destDir when needed. Throws
	 * ZipException when zip4j judges the archive invalid. The password is applied only to
	 * encrypted archives, so pwd is ignored for plain ones.
	 */
	public static void unzip(File zipFile, File destDir, String pwd)
			throws ZipException {
		ZipFile zFile = new ZipFile(zipFile);
		if (!zFile.isValidZipFile()) {
			throw new ZipException("压缩文件不合法,可能被损坏.");
		}

		if (!destDir.exists()) {
			//noinspection ResultOfMethodCallIgnored
			destDir.mkdirs();
		}
		if (zFile.isEncrypted()) {
			zFile.setPassword(pwd.toCharArray());
		}

		zFile.extractAll(destDir.getAbsolutePath());
	}

	/**
	 * Example: with desPath "/d" and desFileName "abc", when /d/abc is absent the asset "abc.zip"
	 * is copied to /d/abc.zip and DownloadTool.unzipFile unpacks it into /d/abc. The absolute path
	 * of /d/abc is returned either way, so an existing target is never refreshed from assets.
	 */
	public static String copyAndUnzipFileFromAssets(String desPath, String desFileName) throws IOException, ZipException {
		File desFile = new File(desPath + File.separator + desFileName);
		if(!desFile.exists()) {
			FileWorker.copyFileFromAssets(desPath, desFileName + ".zip");
			DownloadTool.unzipFile(new File(desFile.getAbsolutePath() + ".zip"), desFile);
		}
		return desFile.getAbsolutePath();
	}

	/**
	 * The asset must carry the same name as the destination file, which is overwritten if present.
	 * Bytes move one at a time through buffered streams; any exception is printed and rethrown,
	 * and both streams are closed in finally.
	 */
	public static void copyFileFromAssets(String desPath, String desFileName) throws IOException {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		try {
			AssetManager am = MyApplication.instance.getAssets();

			bos = new BufferedOutputStream(new FileOutputStream(desPath + File.separator + desFileName));
			bis = new BufferedInputStream(am.open(desFileName));

			int len;

			while ((len = bis.read()) != -1) {
				bos.write(len);
			}

			bos.flush();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (bos != null) {
				bos.close();
			}

			if (bis != null) {
				bis.close();
			}
		}
	}

	/**
	 * 压缩文件错误日志文件(只压缩3个)
	 *
	 * @param src 原文件 dir
	 * @param dest 目标文件 路径(含文件名)
	 * @param pwd 密码
	 */
	public static void zipErrorLogFile(File src, File dest, String pwd) throws ZipException {
		// 如果是目录
		if (src.isDirectory()) {
			// 目录下子文件
			File[] files = src.listFiles();
			// 将要压缩的文件添加到list中
			ArrayList<File> addFiles = new ArrayList<>();
			// The loop adds indices 0, 1 and 2, then breaks, so at most three entries are zipped.
			// File.listFiles has no defined order, so which three is not fixed.
			if (files != null) {
				// 最多添加三个
				for (int i = 0; i < files.length; i++) {
					addFiles.add(files[i]);
					if(i == 2) {
						break;
					}
				}
				if(!addFiles.isEmpty()) {
					addZipFile(dest, pwd, addFiles);
				}
			}

			// Every entry of src is then deleted, including any beyond the first three, leaving
			// src as an empty directory. If addZipFile threw, this step is not reached and the
			// logs remain.
			File[] logFiles = src.listFiles();
			for (File f : logFiles) {
				FileTool.deleteDir(f);
			}
		} else { // 如果为文件

			// 删除文件
			src.delete();
		}

	}

	/**
	 * 压缩统计事件文件
	 *
	 * @param src 原文件 dir
	 * @param dest 目标文件 路径(含文件名)
	 * @param pwd 密码
	 */
	public static void zipStatisticFile(File src, File dest, String pwd) throws ZipException {
		// 如果是目录
		if (src.isDirectory()) {
			// 目录下子文件
			File[] files = src.listFiles();
			// 将要压缩的文件添加到list中
			ArrayList<File> addFiles = new ArrayList<>();
			// All entries go into one archive. Afterwards src itself is deleted too, unlike
			// zipErrorLogFile, which keeps the directory. An exception from addZipFile skips the
			// deletion, so the source files survive a failed zip.
			if (files != null) {
				Collections.addAll(addFiles, files);

				if(!addFiles.isEmpty()) {
					// 生成统计文件的压缩文件
					addZipFile(dest, pwd, addFiles);
				}
			}

			// 删除文件
			FileTool.deleteDir(src);
		} else { // 如果为文件

			// 删除文件
			src.delete();
		}

	}

	/**
	 * 添加 到zip
	 *
	 * @param dest 目标文件 路径(含文件名)
	 * @param pwd 密码
	 * @param addFiles 待添加的文件
	 * @throws ZipException 异常
	 */
	private static void addZipFile(File dest, String pwd, ArrayList<File> addFiles) throws ZipException {
		// Each file is deflated at normal level. A non-empty pwd turns on standard ZIP encryption
		// for every file, while a null or "" pwd produces an unencrypted archive.
		ZipParameters listParameters = new ZipParameters();

		listParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		listParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

		if(!TextUtils.isEmpty(pwd)) {
			listParameters.setEncryptFiles(true);
			listParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);

			listParameters.setPassword(pwd);
		}

		// zip4j creates dest when it is missing, or adds the files to an existing archive at that
		// path.
		ZipFile zipFile = new ZipFile(dest);
		zipFile.addFiles(addFiles, listParameters);
	}

	/**
	 * Each non-null, non-empty list becomes a JSON array in its own .sta file in the statistic
	 * directory, and that type's database rows are deleted right after its file is written. The
	 * directory is returned.
	 */
	public static File writeStatisticFile(
			ArrayList<StatisticFirstWakeSleepApp> firstWakeSleepAppList,
			ArrayList<StatisticWakeSleepApp> wakeSleepAppList,
			ArrayList<StatisticAddToShelf> addToShelfList,
			ArrayList<StatisticViewDetail> viewDetailList,
			ArrayList<StatisticOpenCloseBook> openCloseBookList,
			ArrayList<StatisticViewPage> viewPageList,
			ArrayList<StatisticClickLink> clickLinkList,
			ArrayList<StatisticClickAudio> clickAudioList,
			ArrayList<StatisticClickVideo> clickVideoList,
			ArrayList<StatisticShare> shareList,
			ArrayList<StatisticBookmark> bookmarkList) throws JSONException, IOException, SQLException {

		File statisticFileDir = FileTool.getStatisticFileDir();

		// All files of one call share this suffix and so the same timestamp, e.g.
		// "viewPage_and123.sta" when the clock reads 123.
		String fileSuffix = "_and" + System.currentTimeMillis();

		// Writers run one after another. If one throws, later lists are neither written nor
		// deleted, while earlier ones already were.
		writeFirstWake(firstWakeSleepAppList, statisticFileDir, fileSuffix);

		writeWake(wakeSleepAppList, statisticFileDir, fileSuffix);

		writeAddToShelf(addToShelfList, statisticFileDir, fileSuffix);

		writeViewDetail(viewDetailList, statisticFileDir, fileSuffix);

		writeOpenCloseBook(openCloseBookList, statisticFileDir, fileSuffix);

		writeViewPage(viewPageList, statisticFileDir, fileSuffix);

		writeLink(clickLinkList, statisticFileDir, fileSuffix);

		writeAudio(clickAudioList, statisticFileDir, fileSuffix);

		writeVideo(clickVideoList, statisticFileDir, fileSuffix);

		writeShare(shareList, statisticFileDir, fileSuffix);

		writeBookmark(bookmarkList, statisticFileDir, fileSuffix);

		return statisticFileDir;

	}

	/**
	 * Each bookmark becomes the common fields plus TC, BI, BV, AP and AS. Type 9 selects the
	 * bookmark table for deletion.
	 */
	private static void writeBookmark(ArrayList<StatisticBookmark> bookmarkList, File statisticFileDir, String fileSuffix) throws JSONException, IOException, SQLException {

		// bookmark
		if(bookmarkList != null && !bookmarkList.isEmpty()) {
			JSONArray jsonArray = new JSONArray();
			for(StatisticBookmark bookmark: bookmarkList) {
				JSONObject sub = new JSONObject();

				putCommonDataToJson(sub, bookmark.openAppId, bookmark.ueserId, bookmark.actionTime);

				sub.put("TC", bookmark.targetCompanyId);
				sub.put("BI", bookmark.bookId);
				sub.put("BV", bookmark.bookViewSerialNo);
				sub.put("AP", bookmark.actionPageNo);
				sub.put("AS", bookmark.actionStatus);

				jsonArray.put(sub);
			}



			// 数据写入文本 并删除数据库相应数据
			writeJsonToFileAndDeleteData(jsonArray, new File(statisticFileDir, "bookmark" + fileSuffix + ".sta"), 9);
		}

	}

	/**
	 * Shares add TC, BI, BV, AP and SI, go to a "share" file, and use type 8.
	 */
	private static void writeShare(ArrayList<StatisticShare> shareList, File statisticFileDir, String fileSuffix) throws JSONException, IOException, SQLException {


		if(shareList != null && !shareList.isEmpty()) {
			JSONArray jsonArray = new JSONArray();
			for(StatisticShare share: shareList) {
				JSONObject sub = new JSONObject();

				putCommonDataToJson(sub, share.openAppId, share.ueserId, share.actionTime);

				sub.put("TC", share.targetCompanyId);
				sub.put("BI", share.bookId);
				sub.put("BV", share.bookViewSerialNo);
				sub.put("AP", share.actionPageNo);
				sub.put("SI", share.shareId);

				jsonArray.put(sub);
			}
			// 数据写入文本 并删除数据库相应数据
			writeJsonToFileAndDeleteData(jsonArray, new File(statisticFileDir, "share" + fileSuffix + ".sta"), 8);
		}
	}

	/**
	 * Video clicks store their id under AMI, the same key audio uses, so only the "mediaMov" file
	 * name tells the two apart. Type 7 selects click_video.
	 */
	private static void writeVideo(ArrayList<StatisticClickVideo> clickVideoList, File statisticFileDir, String fileSuffix) throws JSONException, IOException, SQLException {


		if(clickVideoList != null && !clickVideoList.isEmpty()) {
			JSONArray jsonArray = new JSONArray();
			for(StatisticClickVideo clickVideo: clickVideoList) {
				JSONObject sub = new JSONObject();

				putCommonDataToJson(sub, clickVideo.openAppId, clickVideo.ueserId, clickVideo.actionTime);

				sub.put("TC", clickVideo.targetCompanyId);
				sub.put("BI", clickVideo.bookId);
				sub.put("BV", clickVideo.bookViewSerialNo);
				sub.put("AP", clickVideo.actionPageNo);
				sub.put("AMI", clickVideo.actionMovId);

				jsonArray.put(sub);
			}
			// 数据写入文本 并删除数据库相应数据
			writeJsonToFileAndDeleteData(jsonArray, new File(statisticFileDir, "mediaMov" + fileSuffix + ".sta"), 7);
		}
	}

	/**
	 * Audio clicks go to the "mediaMp3" file under AMI. Type 6 selects click_audio.
	 */
	private static void writeAudio(ArrayList<StatisticClickAudio> clickAudioList, File statisticFileDir, String fileSuffix) throws JSONException, IOException, SQLException {


		if(clickAudioList != null && !clickAudioList.isEmpty()) {
			JSONArray jsonArray = new JSONArray();
			for(StatisticClickAudio clickAudio: clickAudioList) {
				JSONObject sub = new JSONObject();

				putCommonDataToJson(sub, clickAudio.openAppId, clickAudio.ueserId, clickAudio.actionTime);

				sub.put("TC", clickAudio.targetCompanyId);
				sub.put("BI", clickAudio.bookId);
				sub.put("BV", clickAudio.bookViewSerialNo);
				sub.put("AP", clickAudio.actionPageNo);
				sub.put("AMI", clickAudio.actionMp3Id);

				jsonArray.put(sub);
			}
			// 数据写入文本 并删除数据库相应数据
			writeJsonToFileAndDeleteData(jsonArray, new File(statisticFileDir, "mediaMp3" + fileSuffix + ".sta"), 6);
		}
	}

	/**
	 * Link clicks add the link id as AL. Type 5 selects click_link.
	 */
	private static void writeLink(ArrayList<StatisticClickLink> clickLinkList, File statisticFileDir, String fileSuffix) throws JSONException, IOException, SQLException {


		if(clickLinkList != null && !clickLinkList.isEmpty()) {
			JSONArray jsonArray = new JSONArray();
			for(StatisticClickLink clickLink: clickLinkList) {
				JSONObject sub = new JSONObject();

				putCommonDataToJson(sub, clickLink.openAppId, clickLink.ueserId, clickLink.actionTime);

				sub.put("TC", clickLink.targetCompanyId);
				sub.put("BI", clickLink.bookId);
				sub.put("BV", clickLink.bookViewSerialNo);
				sub.put("AP", clickLink.actionPageNo);
				sub.put("AL", clickLink.actionLinkId);

				jsonArray.put(sub);
			}
			// 数据写入文本 并删除数据库相应数据
			writeJsonToFileAndDeleteData(jsonArray, new File(statisticFileDir, "clickLink" + fileSuffix + ".sta"), 5);
		}
	}

	/**
	 * Page views carry IP and PN instead of AP. Type 4 selects view_page.
	 */
	private static void writeViewPage(ArrayList<StatisticViewPage> viewPageList, File statisticFileDir, String fileSuffix) throws JSONException, IOException, SQLException {


		if(viewPageList != null && !viewPageList.isEmpty()) {
			JSONArray jsonArray = new JSONArray();
			for(StatisticViewPage viewPage: viewPageList) {
				JSONObject sub = new JSONObject();

				putCommonDataToJson(sub, viewPage.openAppId, viewPage.ueserId, viewPage.actionTime);

				sub.put("TC", viewPage.targetCompanyId);
				sub.put("BI", viewPage.bookId);
				sub.put("BV", viewPage.bookViewSerialNo);
				sub.put("IP", viewPage.isPurchase);
				sub.put("PN", viewPage.pageNo);

				jsonArray.put(sub);
			}
			// 数据写入文本 并删除数据库相应数据
			writeJsonToFileAndDeleteData(jsonArray, new File(statisticFileDir, "viewPage" + fileSuffix + ".sta"), 4);
		}
	}

	/**
	 * Written fifth but uses type 10; deleteStatisticData lists case 10 out of numeric order to
	 * match.
	 */
	private static void writeOpenCloseBook(ArrayList<StatisticOpenCloseBook> openCloseBookList, File statisticFileDir, String fileSuffix) throws JSONException, IOException, SQLException {


		if(openCloseBookList != null && !openCloseBookList.isEmpty()) {
			JSONArray jsonArray = new JSONArray();
			for(StatisticOpenCloseBook openCloseBook: openCloseBookList) {
				JSONObject sub = new JSONObject();

				putCommonDataToJson(sub, openCloseBook.openAppId, openCloseBook.ueserId, openCloseBook.actionTime);

				sub.put("TC", openCloseBook.targetCompanyId);
				sub.put("BI", openCloseBook.bookId);
				sub.put("AP", openCloseBook.actionPageNo);
				sub.put("BV", openCloseBook.bookViewSerialNo);
				sub.put("IP", openCloseBook.isPurchase);
				sub.put("OO", openCloseBook.openOrClose);

				jsonArray.put(sub);
			}

			// 数据写入文本 并删除数据库相应数据
			writeJsonToFileAndDeleteData(jsonArray, new File(statisticFileDir, "openCloseBook" + fileSuffix + ".sta"), 10);
		}
	}

	/**
	 * Type 3 maps to the browse_detail table, whose name differs from the viewDetail file name.
	 */
	private static void writeViewDetail(ArrayList<StatisticViewDetail> viewDetailList, File statisticFileDir, String fileSuffix) throws IOException, SQLException, JSONException {


		if(viewDetailList != null && !viewDetailList.isEmpty()) {
			JSONArray jsonArray = new JSONArray();
			for(StatisticViewDetail viewDetail: viewDetailList) {
				JSONObject sub = new JSONObject();

				putCommonDataToJson(sub, viewDetail.openAppId, viewDetail.ueserId, viewDetail.actionTime);

				sub.put("TC", viewDetail.targetCompanyId);
				sub.put("TI", viewDetail.targetId);
				sub.put("TT", viewDetail.targetTypeId);

				jsonArray.put(sub);
			}
			// 数据写入文本 并删除数据库相应数据
			writeJsonToFileAndDeleteData(jsonArray, new File(statisticFileDir, "viewDetail" + fileSuffix + ".sta"), 3);
		}
	}

	/**
	 * Same fields as viewDetail (TC, TI, TT). Type 2 selects add_to_shelf.
	 */
	private static void writeAddToShelf(ArrayList<StatisticAddToShelf> addToShelfList, File statisticFileDir, String fileSuffix) throws IOException, SQLException, JSONException {


		if(addToShelfList != null && !addToShelfList.isEmpty()) {
			JSONArray jsonArray = new JSONArray();
			for(StatisticAddToShelf addToShelf: addToShelfList) {
				JSONObject sub = new JSONObject();

				putCommonDataToJson(sub, addToShelf.openAppId, addToShelf.ueserId, addToShelf.actionTime);

				sub.put("TC", addToShelf.targetCompanyId);
				sub.put("TI", addToShelf.targetId);
				sub.put("TT", addToShelf.targetTypeId);

				jsonArray.put(sub);
			}
			// 数据写入文本 并删除数据库相应数据
			writeJsonToFileAndDeleteData(jsonArray, new File(statisticFileDir, "addToShelf" + fileSuffix + ".sta"), 2);
		}
	}

	/**
	 * Only OO is added beyond the common fields. Type 1 selects wake_sleep_app.
	 */
	private static void writeWake(ArrayList<StatisticWakeSleepApp> wakeSleepAppList, File statisticFileDir, String fileSuffix) throws JSONException, IOException, SQLException {


		if(wakeSleepAppList != null && !wakeSleepAppList.isEmpty()) {
			JSONArray jsonArray = new JSONArray();
			for(StatisticWakeSleepApp wakeSleepApp: wakeSleepAppList) {
				JSONObject sub = new JSONObject();

				putCommonDataToJson(sub, wakeSleepApp.openAppId, wakeSleepApp.ueserId, wakeSleepApp.actionTime);

				sub.put("OO", wakeSleepApp.openOrClose);

				jsonArray.put(sub);
			}
			// 数据写入文本 并删除数据库相应数据
			writeJsonToFileAndDeleteData(jsonArray, new File(statisticFileDir, "wakeSleepApp" + fileSuffix + ".sta"), 1);
		}
	}

	/**
	 * This entity exposes userId where the other entities use ueserId. Its keys are OC and OV
	 * rather than OO, and type 0 selects first_wake_sleep_app.
	 */
	private static void writeFirstWake(ArrayList<StatisticFirstWakeSleepApp> firstWakeSleepAppList, File statisticFileDir, String fileSuffix) throws JSONException, IOException, SQLException {
		if(firstWakeSleepAppList != null && !firstWakeSleepAppList.isEmpty()) {
			JSONArray jsonArray = new JSONArray();
			for(StatisticFirstWakeSleepApp firstWakeSleepApp: firstWakeSleepAppList) {
				JSONObject sub = new JSONObject();

				putCommonDataToJson(sub, firstWakeSleepApp.openAppId, firstWakeSleepApp.userId, firstWakeSleepApp.actionTime);

				sub.put("OC", firstWakeSleepApp.openOrClose);
				sub.put("OV", firstWakeSleepApp.oldVersion);

				jsonArray.put(sub);
			}
			// 数据写入文本 并删除数据库相应数据
			writeJsonToFileAndDeleteData(jsonArray, new File(statisticFileDir, "firstWakeSleepApp" + fileSuffix + ".sta"), 0);
		}
	}


	/**
	 * 放置公共数据到JsonObject
	 * @param sub 被放置的对象
	 * @param openAppId OI 打开app id
	 * @param ueserId UI 用户id
	 * @param actionTime AT 动作时间
	 * @throws JSONException e
	 */
	private static void putCommonDataToJson(JSONObject sub, String openAppId, int ueserId, long actionTime) throws JSONException {
		// Reads MyApplication.instance.appInfo without a null check, so appInfo must be set before
		// statistics are written; there is no -1 fallback as in writeErrLog.
		sub.put("AC", MyApplication.instance.appInfo.companyId);
		sub.put("AI", 1464744097);
		sub.put("AM", MyApplication.instance.appInfo.appType);
		sub.put("AR", MyApplication.instance.appInfo.appIdentifier);
		sub.put("UI", ueserId);
		sub.put("DT", MyApplication.instance.appInfo.appToken);
		sub.put("DO", 902);
		sub.put("DV", MyApplication.instance.appInfo.osVersion);
		sub.put("AT", actionTime);

		// DI is one of two fixed codes, chosen by DimensionTool.isPad(); AI and DO are constants.
		sub.put("DI", DimensionTool.isPad() ? 912 : 911);

		sub.put("OI", openAppId);

	}

	/**
	 * 写jsonArray 到文件 之后 删除数据库中的对应数据
	 * @param jsonArray 待写入到文件的 json数组
	 * @param targetFile 目标文件
	 * @param type 对应的数据库设置的类型 type
	 * @throws IOException IO异常
	 * @throws SQLException 数据库异常
	 */
	private static void writeJsonToFileAndDeleteData(
			JSONArray jsonArray, File targetFile, int type) throws IOException, SQLException {

		BufferedWriter bw = null;
		try {
			// The whole array is written as one compact JSON line, replacing any existing content
			// of targetFile.
			bw = new BufferedWriter(new FileWriter(targetFile));
			bw.write(jsonArray.toString());
			bw.flush();

			// 写入文本 后 删除数据库数据
			deleteStatisticData(type, jsonArray);
		} catch (IOException e) {
			// A write failure is only logged, so the rows stay in the database and the caller
			// carries on. An SQLException from the deletion is not caught and propagates, as does
			// an IOException from close.
			LogTool.error(e);
		} finally {
			//noinspection ConstantConditions
			if (bw != null)
				bw.close();
		}
	}

	/**
	 * 删除统计数据
	 * @param type 种类
	 * @param statisticData 被删除的数据
	 * @throws SQLException 数据库异常
	 */
	private static void deleteStatisticData(int type, JSONArray statisticData) throws SQLException {
		String tblName = null;

		// Codes match the writers: 0 to 10 as listed. Any other value leaves tblName null when it
		// is passed to the DAO.
		switch (type) {
			case 0:
				tblName = "first_wake_sleep_app";
				break;
			case 1:
				tblName = "wake_sleep_app";
				break;
			case 2:
				tblName = "add_to_shelf";
				break;
			case 3:
				tblName = "browse_detail";
				break;
			case 10:
				tblName = "open_close_book";
				break;
			case 4:
				tblName = "view_page";
				break;
			case 5:
				tblName = "click_link";
				break;
			case 6:
				tblName = "click_audio";
				break;
			case 7:
				tblName = "click_video";
				break;
			case 8:
				tblName = "share";
				break;
			case 9:
				tblName = "bookmark";
				break;
		}
		// Which rows go is decided by StatisticDAO from the same JSON objects that were written to
		// the file.
		StatisticDAO.getInstance().deleteStatisticTable(tblName, statisticData);
	}


	/**
	 * Deletes every entry inside the app's external directory when storage is mounted, or inside
	 * the internal cache directory otherwise. The directory itself is kept.
	 */
	public static void clearAllOldData() {

		File dir;

		if (FileTool.sdCardIsMounted()) {
			dir = FileTool.getAppFile();
		} else {
			dir = MyApplication.instance.getCacheDir();
		}

		// listFiles returns null for an unreadable path or a non-directory; both cases, like an
		// empty directory, end here.
		File[] files = dir.listFiles();
		if (files == null || files.length == 0)
			return;

		for (File f : files) {
			FileTool.deleteDir(f);
		}
	}


	/**
	 * PUT 上传文件
	 * @param urlStr URL地址
	 * @param uploadFile 上传文件
	 * @return true 成功
	 * @throws IOException 异常
	 */
	public static boolean putFile(String urlStr, File uploadFile) throws IOException {

		// Success means any 2xx status: 200 or 204 give true, while 304 or 500 give false. A
		// non-2xx status returns false rather than throwing; connection and stream errors throw
		// IOException.
		URL url = new URL(urlStr);

		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setConnectTimeout(30000);
		con.setReadTimeout(30000);

		con.setRequestMethod("PUT");
		con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

		BufferedOutputStream bos = null;
		BufferedInputStream bi = null;
		try {
			// The body is the raw file bytes, sent one at a time. The form-urlencoded content type
			// is only a header; nothing is encoded.
			bos = new BufferedOutputStream(con.getOutputStream());
			bi = new BufferedInputStream(new FileInputStream(uploadFile));

			int len;
			while ((len = bi.read()) != -1){
				bos.write(len);
			}

		} finally {
			if (bi != null) {
				bi.close();
			}
			if (bos != null) {
				bos.close();
			}
		}

		// Read only after the output stream is closed, which completes the request body.
		int response = con.getResponseCode();

		return String.valueOf(response).startsWith("2");
	}

	/**
	 * urlStr is concatenated directly with each file name, so it must already end with its own
	 * separator. zipFiles must be keyed by the password file's name.
	 */
	public static void putFileByList(String urlStr, HashMap<String, File> zipFiles, ArrayList<File> pwdFiles) throws IOException {
		for (File uploadPwdFile : pwdFiles) {
			String pwdFileName = uploadPwdFile.getName();
			boolean isPwdFilePutSuccess = putFile(urlStr + pwdFileName, uploadPwdFile);

			// The zip is uploaded only after its password file succeeds. A missing map entry
			// leaves the uploaded password file in place.
			if (isPwdFilePutSuccess) {
				File uploadZipFile = zipFiles.get(pwdFileName);

				if (uploadZipFile != null) {
					String zipFileName = uploadZipFile.getName();

					boolean isZipFilePutSuccess = putFile(urlStr + zipFileName, uploadZipFile);

					// Both local files are deleted only when both uploads succeed; otherwise both
					// stay on disk.
					if (isZipFilePutSuccess) {
						uploadPwdFile.delete();
						uploadZipFile.delete();
					}
				}
			}
		}
	}
}
