/*
 * Shows a non-cancelable bottom sheet with the assigned driver's name, phone and car, read from
 * shared preferences. It also shows the current order's barcode text and a QR code generated from
 * it. Tapping the QR image opens a larger dialog with the same bitmap, which generateQRCode keeps
 * in a static field. The static isOpened flag stops a second sheet from opening, and within this
 * class only the hide button clears it. show returns the sheet, or null when one is already open.
 */
package com.cylenex.moveit.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rey.material.app.BottomSheetDialog;
import com.cylenex.moveit.R;
import com.cylenex.moveit.model.User;
import com.cylenex.moveit.util.SharedPreferencesUtils;

import java.util.EnumMap;
import java.util.Map;

public class DriverInfoDialog {

    public static boolean isOpened = false;
    private ImageButton btndrawOnMap;
    private static Bitmap qrImage;

    public static BottomSheetDialog show(Context context) {
        if (!isOpened) {
            // When no driver is stored, the driver text views keep their layout defaults. The
            // barcode text and QR code are still filled in.
            User driver = SharedPreferencesUtils.getDriver();
            isOpened = true;
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_driver_info, null);

            final TextView tvExpectedTime = view.findViewById(R.id.tv_driver_expected_time);
            final TextView tvCarNumber = view.findViewById(R.id.tv_driver_car_number);
            final TextView tvCar = view.findViewById(R.id.tv_driver_car);
            final TextView tvPhone = view.findViewById(R.id.tv_driver_phone);
            final TextView tvName = view.findViewById(R.id.tv_driver_name);
            final TextView tvBarcode = view.findViewById(R.id.tv_barcode);
            if (driver != null) {
                tvCarNumber.setText(driver.getDriverCar().getNumber());
                tvCar.setText(driver.getDriverCar().getName());
                tvPhone.setText(driver.getMobile());
                tvName.setText(String.format("%s %s", driver.getFirstname(), driver.getLastname()));
            }
            tvBarcode.setText(SharedPreferencesUtils.getCurrentOrderBarcode());
            Button btnHide = view.findViewById(R.id.btn_hide);

            final ImageView ivBarcode = view.findViewById(R.id.iv_barcode);
            // The QR code is drawn before the sheet is shown. If encoding throws, the exception is
            // printed and the image view is left as inflated.
            generateQRCode(ivBarcode, SharedPreferencesUtils.getCurrentOrderBarcode());
            ivBarcode.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A new plain dialog is built on each tap. No title and a transparent window
                    // background leave only the QR layout visible, and it can be closed with back
                    // or an outside tap.
                    Dialog qrDialog = new Dialog(context);
                    qrDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    qrDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    qrDialog.setCancelable(true);

                    qrDialog.setContentView(R.layout.dialog_qr_code);
                    qrDialog.show();
                    ImageView imageView = qrDialog.findViewById(R.id.icon_qr_code);
                    // Reuses the bitmap already made for the sheet instead of encoding the text
                    // again.
                    imageView.setImageBitmap(qrImage);
                }
            });


            final BottomSheetDialog optionsDialog = new BottomSheetDialog(context, R.style.Material_App_BottomSheetDialog);
            // Because the sheet is not cancelable, back and outside taps do not close it, so the
            // hide button is the exit in this class and the place where the flag resets.
            optionsDialog.contentView(view)
                    .heightParam(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .inDuration(500)
                    .cancelable(false)
                    .show();

            btnHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isOpened = false;
                    optionsDialog.dismiss();
                }
            });
            return optionsDialog;
        }
        return null;
    }


    /**
     * Encodes the text as a 200 by 200 QR code in UTF-8 with a one-module quiet zone. Each matrix
     * cell is copied to one bitmap pixel, which is stored in qrImage and set on the given view.
     */
    private static void generateQRCode(ImageView ivBarcode, String text) {

        Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hintMap.put(EncodeHintType.MARGIN, 1);

        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, 200, 200, hintMap);
            // The size is read from the returned matrix rather than assumed to be the requested
            // 200.
            int matrixHeight = bitMatrix.getHeight();
            int matrixWidth = bitMatrix.getWidth();
            // RGB_565 uses 2 bytes per pixel, which is enough for black and white; 200 by 200
            // comes to 80,000 bytes.
            qrImage = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.RGB_565);
            for (int i = 0; i < matrixWidth; i++) {
                for (int j = 0; j < matrixHeight; j++) {
                    // i walks columns and j walks rows, matching BitMatrix.get(x, y), where true
                    // marks a dark module.
                    qrImage.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }
            ivBarcode.setImageBitmap(qrImage);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

}
