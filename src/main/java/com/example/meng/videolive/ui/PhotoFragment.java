/*
 * Takes a photo with the system camera, shrinks it and uploads it to BOS object storage. The shoot
 * button hands the camera a FileProvider URI for temp.jpg in the app's external files directory.
 * onActivityResult then reads that file back, downsamples it with getBitmapFromUri, which ends in
 * the quality loop of compressImage, and writes the result to temp1.jpg. A worker thread fetches
 * temporary credentials through NetworkRequest and starts a second thread that streams temp1.jpg
 * to the bucket.
 */
package com.example.meng.videolive.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.baidubce.BceClientException;
import com.baidubce.auth.DefaultBceSessionCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.model.ObjectMetadata;
import com.baidubce.util.BLog;
import com.example.meng.videolive.R;
import com.example.meng.videolive.listener.NetworkRequest;
import com.example.meng.videolive.model.NetworkRequestImpl;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFragment extends Fragment {

    private View mView;
    private PtrClassicFrameLayout mptrClassicFrameLayout;
    private RecyclerView mRecyclerView;
    private static final String TAG = "PHOTO_FRAGMENT";
    private final int TAKE_PICTURE = 1;

    private Button shootBtn;
    private NetworkRequest mNetworkRequest;

    /**
     * Both are set by the click handler and read in onActivityResult, so they point at the target
     * of the latest capture.
     */
    private Uri imageUri;
    private File mediaFile;


    public PhotoFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated and wired only once and is then reused each time the fragment's
        // view is recreated.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_photo, container, false);
            init(mView);
        }

        //缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (null != parent) {
            parent.removeView(mView);
        }
        BLog.enableLog();
        return mView;
    }

    private void init(View view) {
        shootBtn = (Button) view.findViewById(R.id.shoot_photo);
        // The request helper is created here, so the upload in onActivityResult depends on init
        // having run through onCreateView.
        mNetworkRequest = new NetworkRequestImpl(getContext());
        shootBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //拍照事件
                Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String tmp_path = getActivity().getApplicationContext().getExternalFilesDir("").getPath();
                // The camera always writes to this fixed name, so each capture replaces the
                // previous temp.jpg.
                mediaFile = new File(Uri.parse(tmp_path+"/temp.jpg").getPath());
                // The camera app receives a content URI instead of a raw path. getUriForFile
                // throws if no provider is declared with this authority or if the file lies
                // outside that provider's paths.
                imageUri = FileProvider.getUriForFile(getActivity(),
                        "com.example.meng.videolive.fileprovider", mediaFile);
                openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(openCameraIntent, TAKE_PICTURE);
            }
        });
    }

    /**
     * Decodes the image at uri in two passes. The first pass reads only the image size. The second
     * decodes with an integer subsample factor chosen against a 480x800 target, and the result
     * then goes through compressImage. Returns null when the size cannot be read.
     */
    public static Bitmap getBitmapFromUri(Context ct, Uri uri) throws FileNotFoundException, IOException {
        Bitmap bitmap = null;
        InputStream input = ct.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.RGB_565;//optional
        // With inJustDecodeBounds set, no pixels are allocated and only outWidth and outHeight are
        // filled in; both are -1 if decoding fails. The stream is consumed here, which is why it
        // is reopened below.
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;
        if ((originalWidth == -1) || (originalHeight == -1))
            return null;
        //图片分辨率以480x800为标准
        float hh = 800f;//这里设置高度为800f
        float ww = 480f;//这里设置宽度为480f
        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;//be=1表示不缩放
        // Example: 3000x2000 is wider than 480, so be = (int)(3000 / 480) = 6. 2000x3000 is taller
        // than 800, so be = (int)(3000 / 800) = 3. A square image matches neither branch and keeps
        // be = 1, as does any image already within the target.
        if (originalWidth > originalHeight && originalWidth > ww) {//如果宽度大的话根据宽度固定大小缩放
            be = (int) (originalWidth / ww);
        } else if (originalWidth < originalHeight && originalHeight > hh) {//如果高度高的话根据高度固定大小缩放
            be = (int) (originalHeight / hh);
        }
        if (be <= 0)
            be = 1;
        //比例压缩
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = be;//设置缩放比例
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;//optional
        input = ct.getContentResolver().openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return compressImage(bitmap);//再进行质量压缩
    }

    /**
     * Encodes the bitmap as JPEG and lowers the quality in steps of 10 until the encoded size
     * drops to 100 KB by integer division or the quality reaches 0. It then decodes those bytes
     * into a new bitmap.
     */
    public static Bitmap compressImage(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        // Because of the integer division, the loop continues while the data is at least 101 *
        // 1024 = 103424 bytes. The qualities tried are 100 (a second time), then 90, 80 and so on
        // down to 10. After the pass at 10, options becomes 0 and the loop breaks, so 10 is the
        // lowest quality used.
        while (baos.toByteArray().length / 1024 > 100 ) {  //循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();//重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;//每次都减少10
            if(options<=0)break;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
        return bitmap;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("test","requestCode" + requestCode + " " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case TAKE_PICTURE:

                    try {
                        Log.e("tmp_f",mediaFile.getAbsolutePath());
                        // A fresh FileProvider URI for the same mediaFile lets getBitmapFromUri
                        // open the capture through the content resolver.
                        Bitmap bitmap = getBitmapFromUri(getContext(), FileProvider.getUriForFile(getActivity(),
                                "com.example.meng.videolive.fileprovider", mediaFile));
                        final String  tmp_path = getActivity().getApplicationContext().getExternalFilesDir("").getPath();
                        File compressedFile = new File(Uri.parse(tmp_path+"/temp1.jpg").getPath());
                        // The shrunken bitmap goes to the fixed temp1.jpg. The upload thread later
                        // reopens that file by path, so a newer capture overwrites it.
                        FileOutputStream fos = new FileOutputStream(compressedFile);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                        SharedPreferences sp = getContext().getSharedPreferences("jz", Context.MODE_PRIVATE);
                        // uid and token come from the "jz" preferences. When they are missing, the
                        // defaults given here end up in both the object key and the token request.
                        final String uid = sp.getString("uid","默认值");
                        final String atoken = sp.getString("token","default");
                        // Each photo is its own object, so a later one never overwrites it.
                        final String key = uid + "_" + System.currentTimeMillis() + ".jpg";
                        final Context appContext = getActivity().getApplicationContext();
                        // Runs on its own thread. The JSON returned by getUpTokenInfo must hold
                        // ak_id, ak_sk and token; otherwise the JSONException is logged and
                        // nothing is uploaded.
                        final Runnable uploadTask = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject tokenInfo = mNetworkRequest.getUpTokenInfo(uid, atoken);
                                    BosClientConfiguration config = new BosClientConfiguration();
                                    config.setCredentials(new DefaultBceSessionCredentials(tokenInfo.getString("ak_id"), tokenInfo.getString("ak_sk"), tokenInfo.getString("token")));
                                    final BosClient client = new BosClient(config);
                                    // The upload gets a further thread of its own, so the
                                    // media-scan broadcast below is sent without waiting for
                                    // putObject to finish.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ObjectMetadata meta = new ObjectMetadata();
                                            meta.setContentType("application/octet-stream");
                                            try (InputStream inputStream = new FileInputStream(Uri.parse(tmp_path+"/temp1.jpg").getPath())) {
                                                client.putObject("upload-bucket1", key,inputStream,meta);
                                            }catch (Exception e){
                                                Log.e("err2",e.getMessage());
                                            }
                                        }
                                    }).start();
                                    // The broadcast names imageUri, the content URI of the
                                    // original temp.jpg, not the uploaded file.
                                    appContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
                                }catch (JSONException e){
                                    Log.e("err3",e.getMessage());
                                }
                            }
                        };
                        Thread requestThread = new Thread(uploadTask);
                        requestThread.start();
                    }catch(BceClientException e){
                        Log.e("err1",e.getMessage());
                        Toast.makeText(getContext(), "上传失败", Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception e){
                        Log.e("err",e.getMessage());
                        Toast.makeText(getContext(), "上传失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }

        }
    }
}
