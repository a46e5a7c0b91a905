/*
 * Turns a picked Uri into a filesystem path. Document Uris are handled by their provider
 * authority, plain content Uris are queried for the "_data" column, and file Uris give their path
 * directly. getDataColumn runs every content query and returns null on an empty result or any
 * exception.
 */
package com.bravano.vvportal.tools.image;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 相册选图(API 19+ 文档Uri)转为本地文件路径, 无法转换时返回null
 */
public final class PickImgTool {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Document ids have the form "type:id"; for example, "image:42" splits into "image"
            // and "42".
            String[] split = docId.split(":");
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    // Only the primary volume is mapped to a path. Ids on any other volume return
                    // null.
                    if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                    return null;
                case "com.android.providers.downloads.documents":
                    try {
                        // The downloads document id is parsed as a number and appended to the
                        // public downloads Uri. An id that is not numeric returns null.
                        return getDataColumn(context, ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                case "com.android.providers.media.documents":
                    if (split.length < 2) return null;
                    Uri contentUri;
                    if ("image".equals(split[0])) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(split[0])) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(split[0])) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    } else {
                        return null;
                    }
                    // The media table is chosen from the id's type, and the row is looked up by
                    // its _id taken from the second part of the id.
                    return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                default:
                    return null;
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{"_data"}, selection, args, null);
            if (c != null && c.moveToFirst()) {
                return c.getString(c.getColumnIndexOrThrow("_data"));
            }
        } catch (Exception e) {
            return null;
        } finally {
            // The cursor is closed in finally, so it is released on every path, including the
            // early returns above.
            if (c != null) c.close();
        }
        return null;
    }
}
