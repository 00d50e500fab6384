/*
 * Downloads one image URL in the background, saves it to the public Pictures folder, then reports
 * the outcome on the main thread. doInBackground checks that external storage is mounted, fetches
 * the URL with the given user agent, picks a file extension from the Content-Type, streams the
 * body into defaultFileName plus that extension, and registers the file with MediaStore. The
 * integer result code travels to onPostExecute, which shows a toast for success and one error
 * dialog for every other code.
 */
package jp.selvonia.samurai.net;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.selvonia.samurai.R;
import jp.selvonia.samurai.util.LogUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class DownloadImageAsyncTask extends AsyncTask<String, Void, Integer> {

    private static final String TAG = DownloadImageAsyncTask.class.getSimpleName();
    
    /**
     * Result codes passed from doInBackground to onPostExecute; only RESULT_OK is told apart
     * there.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_NO_SD_CARD = 2;
    private static final int RESULT_IO_ERROR = 3;
    
    private final Context context;
    private final String userAgent;
    private final String defaultFileName;

    public DownloadImageAsyncTask(Context context, String userAgent, String defaultFileName) {
        super();
        this.context = context;
        this.userAgent = userAgent;
        this.defaultFileName = defaultFileName;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Only the first parameter is used as the URL; further ones are ignored, and none at all
        // gives RESULT_ERROR.
        if (params.length < 1) {
            LogUtil.e("画像保存", "params.length="+params.length);
            return RESULT_ERROR;
        }
        return saveImage(params[0]);
    }
    
    private int saveImage(String src) {
        // SD カードチェック
        if (!existSdCard()) return RESULT_NO_SD_CARD;
            
        final String dir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES).getPath();
        makeDirectory(dir);

        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        // 5 * 1000 sets 5000 ms limits on both connecting and waiting for data on the socket.
        HttpConnectionParams.setSoTimeout(params, 5 * 1000);
        HttpConnectionParams.setConnectionTimeout(params, 5 * 1000);
        HttpProtocolParams.setUserAgent(params, userAgent);
        LogUtil.d(TAG, src);
        LogUtil.d(TAG, userAgent);

        OutputStream os = null;
        InputStream is = null;
        try {
        	// A malformed URL makes HttpGet throw IllegalArgumentException, which ends in
        	// RESULT_ERROR rather than RESULT_IO_ERROR.
        	HttpGet httpGet = new HttpGet(src);
            HttpResponse resp = client.execute(httpGet);
            StatusLine status = resp.getStatusLine();
            // Any status other than 200 is logged and returned as RESULT_ERROR before any file is
            // created.
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                LogUtil.e(TAG, status.toString());
                return RESULT_ERROR;
            }
            
            HttpEntity entity = resp.getEntity();
            
            // The extension comes from the Content-Type by exact match. For example, "image/png"
            // gives .png, but "image/png; x=1" or "image/webp" gives .jpg. A response without a
            // Content-Type counts as an error.
            if (entity.getContentType() == null) {
                return RESULT_ERROR;
            }
            String mime = entity.getContentType().getValue();
            String ext = ".jpg";
            if ("image/gif".equals(mime)) {
                ext = ".gif";
            } else if ("image/png".equals(mime)) {
                ext = ".png";
            }
            LogUtil.d(TAG, resp.getEntity().getContentType().getName());
            LogUtil.d(TAG, resp.getEntity().getContentType().getValue());
            
            // The name is fixed per task, so for defaultFileName "photo" and image/png the target
            // is Pictures/photo.png; an existing file of that name is reused and overwritten,
            // since createNewFile only creates a missing file and FileOutputStream truncates it.
            String dst = (new File(dir, defaultFileName + ext)).toString();
            createNewFile(dst);

            LogUtil.d(TAG, "src=" + src);
            LogUtil.d(TAG, "dst=" + dst);

            is = entity.getContent();
            os = new FileOutputStream(dst);
            int size;
            byte[] buf = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((size = is.read(buf)) > 0) {
                os.write(buf, 0, size);
            }
            os.flush();
            
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, mime);
            // DATA holds the absolute path so gallery apps can find the new file; the URI returned
            // by insert is not kept.
            values.put(MediaStore.Images.Media.DATA, dst);
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            
            return RESULT_OK;
        } catch (ClientProtocolException cpe) {
            // ClientProtocolException is a subclass of IOException, so it has to be caught before
            // it; both give RESULT_IO_ERROR.
            LogUtil.e(TAG, cpe.getClass().getName());
            LogUtil.e(TAG, cpe.getMessage());
            return RESULT_IO_ERROR;
        } catch (IOException ioe) {
            LogUtil.e(TAG, ioe.getClass().getName());
            LogUtil.e(TAG, ioe.getMessage());
            return RESULT_IO_ERROR;
        } catch (IllegalArgumentException iae) {
            LogUtil.e(TAG, iae.getClass().getName());
            LogUtil.e(TAG, iae.getMessage());
            return RESULT_ERROR;
        } finally {
            // The finally block runs on every return above, closing whichever streams were opened
            // and shutting down the client's connections.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, e.getClass().getName());
                    LogUtil.e(TAG, e.getMessage());
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, e.getClass().getName());
                    LogUtil.e(TAG, e.getMessage());
                }                
            }
            client.getConnectionManager().shutdown();
        }
    }
    
    /**
     * Only creates a missing file; the boolean from createNewFile is ignored, and an unwritable
     * directory surfaces as an IOException, giving RESULT_IO_ERROR.
     */
    private void createNewFile(String filename) throws IOException {
        final File file = new File(filename);
        if (!file.exists()) {
            file.createNewFile();
        }
    }
    
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // Runs on the main thread, so the toast and dialog can be shown here.
        // 保存成功メッセージ
        if (result == RESULT_OK) {
            showImageSaveOk();
        } else {
            // 保存失敗メッセージ
            showImageSaveError();
        }
    }

    /**
     * SD カードが存在するか確認する.
     * 
     * @return SD カードあり/なし
     */
    private boolean existSdCard() {
        // Only MEDIA_MOUNTED counts; a read-only mount or missing storage gives RESULT_NO_SD_CARD.
        final String state = Environment.getExternalStorageState();
        LogUtil.d("Check SD", state);
        return state.equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * 指定パスにフォルダーが存在しない場合、作成する.
     * 
     * @param dir 作成する対象のパス
     */
    private void makeDirectory(String dir) {
        final File fs = new File(dir);
        
        if(fs.isDirectory()) {
            // フォルダー作成済みなので何もしない
            return;
        }

        // The mkdirs result is ignored; if the folder cannot be made, creating the file later
        // fails with an IOException.
        fs.mkdirs();
    }
    
    /**
     * 画像保存ＯＫメッセージを表示します.
     */
    private void showImageSaveOk() {
        Toast.makeText(context, context.getString(R.string.image_save_ok_msg), Toast.LENGTH_SHORT)
        .show();
    }
    
    /**
     * 画像保存エラーダイアログを表示します.
     */
    private void showImageSaveError() {
        // The button's listener is empty; pressing it just closes the dialog.
        new AlertDialog.Builder(context)
            .setMessage(context.getString(R.string.image_save_ng_msg))
            .setPositiveButton(context.getString(R.string.dlg_btn_text_positive), new DialogInterface.OnClickListener() {
                 
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                }
            })
            .show();
    }
}
