/*
 * Shows a saved screenshot file enlarged, with its path, and offers three actions on it. The user
 * can delete it and notify the media scanner, open a content picker for images, or share it
 * through a FileProvider URI. Each action closes the dialog afterwards. Creation is logged through
 * the crash reporter, and dismiss is overridden so every close, from a button or otherwise, is
 * logged as well.
 */
package com.code.bluegeny.myhomeview.activity.camera;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.code.bluegeny.myhomeview.ImageButtonTint;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;

import java.io.File;

/**
 * 화면 캡처 확인 다이얼로그
 * <p>
 * 카메라 화면을 캡처한 후 이미지를 확대하여 보여주는 다이얼로그입니다.
 * 사용자는 다음 작업을 수행할 수 있습니다:
 * <ul>
 *   <li>캡처된 이미지 삭제</li>
 *   <li>폴더 열기</li>
 *   <li>이미지 공유 (SNS, 메시지 등으로)</li>
 * </ul>
 * </p>
 */
public class ScreenshotDialog extends Dialog {

    private String TAG = "GN_ScreenShot_Dialog";
    /**
     * Decoded in onCreate, so the file must be readable by then. The same file is used later for
     * the path label, deletion, the folder intent and sharing.
     */
    private File imageFile;

    public ScreenshotDialog ( Context context, File file ) {
        super( context );
        this.imageFile = file;
    }

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {

        CrashReporter.logField( TAG, "onCreate" );

        super.onCreate( savedInstanceState );

        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setBackgroundDrawable( new ColorDrawable( android.graphics.Color.TRANSPARENT ) );
        setContentView(R.layout.dialog_cctv_screenshot_layout );

        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
        getWindow().setGravity( Gravity.CENTER );

        // zoom animation
        getWindow().getAttributes().windowAnimations = R.style.zoominDialog;

        // get screenshot bitmap
        Bitmap bitmap = BitmapFactory.decodeFile ( imageFile.getAbsolutePath() );

        // show on the imageView ( at zoomin dialog )
        ImageView imageView = (ImageView) findViewById( R.id.imageView_screenshot );
        // BitmapFactory.decodeFile returns null if the file cannot be decoded, and in that case
        // the image view shows nothing.
        imageView.setImageBitmap( bitmap );

        // show saved file location string
        TextView textview = (TextView)findViewById( R.id.textView_screenshot_specfilelocation);
        textview.setText( imageFile.getAbsolutePath() );

        // delete button -------------------------------------------------------------------------
        ImageButton deleteButton = (ImageButton)findViewById( R.id.imageButton_screenshot_delete);
        ImageButtonTint.applyWhiteTint(deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // delete image file
                boolean res = imageFile.delete();

                // The gallery is notified only when the delete succeeded. On failure the dialog
                // still closes, but no message is shown.
                if( res ) {
                    // notify gallery
                    notifyMediaScanner(view.getContext(), imageFile);

                    // shows the message
                    Toast.makeText(view.getContext(), R.string.delete_msg, Toast.LENGTH_SHORT).show();
                }

                ScreenshotDialog.this.dismiss();
            }
        });

        // folder open button --------------------------------------------------------------------
        ImageButton openButton = (ImageButton)findViewById( R.id.imageButton_screenshot_folderopen);
        ImageButtonTint.applyWhiteTint(openButton);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // The parent folder's path is parsed as-is into the intent data with an image
                // type, and the chooser lets the user pick which app handles it.
                Uri myUri = Uri.parse( imageFile.getParent());
                intent.setDataAndType(myUri, "image/*");
                view.getContext().startActivity(Intent.createChooser(intent, "Open folder"));

                ScreenshotDialog.this.dismiss();
            }
        });

        // shareButton button --------------------------------------------------------------------
        ImageButton shareButton = (ImageButton)findViewById( R.id.imageButton_screenshot_share);
        ImageButtonTint.applyWhiteTint(shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The authority must match the FileProvider declared for this app, which is the
                // package name plus .fileprovider. A file outside that provider's configured paths
                // makes getUriForFile throw IllegalArgumentException.
                Uri screenShotUri = FileProvider.getUriForFile(view.getContext(), view.getContext().getPackageName() + ".fileprovider", imageFile);
                String text = "Text";

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                shareIntent.putExtra(Intent.EXTRA_STREAM, screenShotUri);
                shareIntent.setType("image/*");
                // Gives the receiving app read access to the content URI, which it could not open
                // otherwise.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                view.getContext().startActivity(Intent.createChooser(shareIntent, view.getContext().getString(R.string.share_screenshot_msg)));

                ScreenshotDialog.this.dismiss();
            }
        });
    }

    private void notifyMediaScanner( Context ctx, File file ){
        // Broadcasting a scan request for the removed path lets the media store drop its entry for
        // it.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        ctx.sendBroadcast(intent);
    }

    /**
     * Only forwards to the base class. The zoom animation set in onCreate is what gives the dialog
     * its entry effect.
     */
    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        // Logged before closing, so the trace records every dismiss path, including the three
        // button actions.
        CrashReporter.logField( TAG, "dismiss()" );
        super.dismiss();
    }
}
