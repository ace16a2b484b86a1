/*
 * Receives files that other apps open or share with this app, copies each into app storage, passes
 * the copy's path to CubeSystemShareManager, then starts the app's MainActivity and closes itself.
 * onCreate runs the steps in order: the intent is checked against allowed actions and MIME types,
 * the content uri is resolved and vetted, the bytes are copied into a receive_files directory, and
 * only then is MainActivity launched. So the path is already with the manager, delivered or held,
 * before MainActivity can register its listener. Static helpers build the storage directories and
 * create them when missing.
 */
package com.garmerex.systemshare;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SystemShareActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_share);

        // 处理分享内容并跳转到 MainActivity
        jumpToMainActivityWithShareData(this);
    }

    private void jumpToMainActivityWithShareData(Context context) {

         processSystemShareAction(context,getIntent());



        Application application = (Application) context.getApplicationContext();
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Class<?> mainActivityClass = null;

        System.out.println("application.getPackageName()+mainActivity ="+application.getPackageName()+".MainActivity");

        try {
            // MainActivity is looked up by name as the application package name plus .MainActivity
            // with the thread's context class loader, so it resolves only when that class sits in
            // a Java package equal to the application ID.
            mainActivityClass = Class.forName(application.getPackageName()+".MainActivity", true, classLoader);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(context,mainActivityClass);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, handing this intent to its
        // onNewIntent instead of creating a second instance, and removes any activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(intent);

        // Close the current activity
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }


    /**
     * The last path segment becomes the file name, so /document/report.pdf gives report.pdf; a
     * path with no slash is returned whole.
     */
    public String getFileNameFromUri(Uri uri) {
        String path = uri.getPath();
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash != -1) {
            path = path.substring(lastSlash + 1);
        }
        return path;
    }

    private String copyFileToApp(Context context, Uri uri) {

        String path = getAppDirPath(context,"receive_files");
        String name = getFileNameFromUri(uri);
        File dir = new File(path);
        File file = new File(dir, name);
        String fileAbsPath = file.getAbsolutePath();

        try {
            File dirCanonical = dir.getCanonicalFile();
            // The canonical parent must equal the target directory, so a name that resolves
            // elsewhere is rejected. For the name "..", for example, the file is the directory's
            // parent, its parent is one level higher still, and the check throws.
            if (!dirCanonical.equals(file.getCanonicalFile().getParentFile())) {
                throw new IOException("Invalid file name: " + name);
            }
            // Opened with this app's rights, so a uri of the app's own private files or providers
            // is refused.
            if (isAppPrivate(context, uri)) {
                throw new IOException("Not a shared file: " + uri);
            }

            // An existing file with the same name is overwritten. Both streams are closed on
            // every path.
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
                // bytes is written as soon as it is read.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }

                out.flush();
            }

            return fileAbsPath; // 返回文件路径
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On failure no path is returned, since the file may be missing or partial.
        return null;
    }

    /**
     * True for a uri that only this app may read: one of its own content providers, a file under
     * its private data directory, or another scheme than content and file.
     */
    private static boolean isAppPrivate(Context context, Uri uri) throws IOException {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ProviderInfo provider = context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
            // A content uri counts as private only if its authority resolves to a provider of this
            // package; an unknown authority gives null, and the uri is allowed.
            return provider != null && context.getPackageName().equals(provider.packageName);
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            // The trailing separator keeps a sibling directory that shares the prefix, such as
            // /x/app2 against /x/app, from matching; canonical paths resolve .. and symbolic links
            // before the comparison.
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            return new File(uri.getPath()).getCanonicalPath().startsWith(dataDir);
        }
        return true;
    }

    private void processSystemShareAction(Context context, Intent intent){
        String action = intent.getAction();
        String mimeType = intent.getType();

        // Files opened with ACTION_VIEW may be PDFs, images, Office documents or plain text, while
        // files sent with ACTION_SEND must be images.
        List<String> allowedMimeTypeFile = new ArrayList<>();
        allowedMimeTypeFile.add("application/pdf");
        allowedMimeTypeFile.add("image/jpeg");
        allowedMimeTypeFile.add("image/png");
        allowedMimeTypeFile.add("image/*");
        allowedMimeTypeFile.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        allowedMimeTypeFile.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        allowedMimeTypeFile.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
        allowedMimeTypeFile.add("text/plain");

        List<String> allowedMimeTypeImage = new ArrayList<>();
        allowedMimeTypeImage.add("image/jpeg");
        allowedMimeTypeImage.add("image/png");
        allowedMimeTypeImage.add("image/*");

        if (Intent.ACTION_VIEW.equals(action) && mimeType != null && allowedMimeTypeFile.contains(mimeType)) {
            Uri fileUri = intent.getData();
            System.out.println("pdf uri = "+fileUri.toString());
            String filePath = copyFileToApp(context,fileUri);
            System.out.println("pdf filePath = "+filePath);
            // A failed copy returns null and nothing is passed on, but MainActivity is still
            // started afterwards.
            if (filePath != null) {
                CubeSystemShareManager.getInstance().onReceiveShareFile(filePath);
            }
        } else if (Intent.ACTION_SEND.equals(action) && mimeType != null && allowedMimeTypeImage.contains(mimeType)) {

                Uri imageUri = intent.getData();
                ClipData clipData = intent.getClipData();
                // The data uri is used first; otherwise the first clip item's uri is taken, and
                // any further items in a multi-item share are not copied.
                if (imageUri == null && clipData != null) {
                    ClipData.Item item = clipData.getItemAt(0);
                    imageUri = item.getUri();
                }

                // A send with neither a data uri nor clip data carries no file.
                if (imageUri == null) {
                    return;
                }
                System.out.println("imageUri = "+imageUri.toString());
                String filePath = copyFileToApp(context,imageUri);
                System.out.println("image filePath = "+filePath);
                if (filePath != null) {
                    CubeSystemShareManager.getInstance().onReceiveShareFile(filePath);
                }

        }

    }


    /**
     * 获取应用根目录下的子目录路径，不存在时创建
     *
     * @param subDirName 子目录名称
     * @return 子目录路径
     */
    public static String getAppDirPath(Context context, String subDirName) {


        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(getAppRootDirPath(context));

        // A subdirectory name without a leading slash gets one, so receive_files becomes
        // root/receive_files; an empty or null name returns the root itself.
        if (!TextUtils.isEmpty(subDirName)) {
            if (!subDirName.startsWith("/")) {
                pathBuilder.append("/");
            }
            pathBuilder.append(subDirName);
        }

        String path = pathBuilder.toString();
        File dir = new File(path);
        // The directory and any missing parents are created here, so copyFileToApp can write into
        // it directly.
        if (!dir.exists()) {
            boolean success = dir.mkdirs();
        }

        return path;
    }


    /**
     * 获取应用根目录路径，即 files 目录的上级目录
     * （外部存储可用时使用外部 files 目录，否则使用内部 files 目录）
     *
     * @param context 上下文
     * @return 应用根目录路径
     */
    public static String getAppRootDirPath(Context context) {
        String path;

        // External files storage is used when it is mounted, otherwise internal storage. The
        // parent of the files directory is returned, so for a files directory at …/files the root
        // is the directory that holds it.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = context.getExternalFilesDir(null).getAbsolutePath();
        } else {
            path = context.getFilesDir().getAbsolutePath();
        }

        File dir = new File(path);

        if (!dir.exists()) {
            boolean success = dir.mkdirs();
        }

        return dir.getParent();
    }

}
