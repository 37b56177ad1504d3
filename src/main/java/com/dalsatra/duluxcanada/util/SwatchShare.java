/*
 * Static helpers that turn paint color records into shareable content and run a short feedback
 * prompt. To share one swatch or a list, the code builds the message body with buildSwatchText and
 * saves an image per color with saveSwatchImage, which renders a fixed-size card through
 * renderSwatchCard and writes it as PNG. A send intent then carries the text and the FileProvider
 * URIs. renderSwatchCard uses pickContrastColor to choose black or white text and the matching
 * logo. applyFadeMask separately dims part of a card according to a progress percentage, and the
 * feedback dialogs chain from a yes/no question to either a rating prompt or a contact prompt; the
 * class holds no fields, so nothing carries over between calls.
 */
package com.dalsatra.duluxcanada.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zenvetra.dalsatra_lib.ColorCodec;
import com.zenvetra.dalsatra_lib.ColorCodecKeys;
import com.dalsatra.duluxcanada.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * All members are static; callers pass a Context, which supplies string resources, the layout
 * inflater and startActivity.
 */
public class SwatchShare {

    /**
     * Returns opaque black or white, whichever reads better on the given color, from its sRGB
     * relative luminance; only the red, green and blue channels are read, so the input's alpha has
     * no effect.
     */
    public static int pickContrastColor(int color)
    {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // clr first holds each channel inside the loop, then is reused for the returned color.
        int clr = 0;

        double[] RsRGB = new double[3];
        double L = 0.0;

        for(int i = 0; i < 3; i++)
        {
            switch (i)
            {
                case 0 :
                    clr = r;
                    break;
                case 1 :
                    clr = g;
                    break;
                case 2 :
                    clr = b;
                    break;
            }

            // Each channel is scaled to 0..1 and linearized: small values take the straight
            // segment divided by 12.92, larger ones the 2.4 power curve. For a channel of 128,
            // 128/255 is about 0.502, which becomes about 0.216.
            RsRGB[i] = clr/255.0;

            if(RsRGB[i] <= 0.03928) {RsRGB[i] = RsRGB[i]/12.92;}
            else { RsRGB[i] = Math.pow(((RsRGB[i] + 0.055)/1.055), 2.4);}
        }

        // Weighted sum of the linear channels, 0 for black and 1 for white, with green weighted
        // most; pure red gives 0.2126 and pure blue 0.0722.
        L = 0.2126 * RsRGB[0] + 0.7152 * RsRGB[1] + 0.0722 * RsRGB[2];

        double c = 0.179;

        String black = "#000000";
        String white = "#FFFFFF";

        // Above 0.179 the color counts as light and gets black text: mid grey 128 (L about 0.216)
        // and pure red (0.2126) get black, pure blue (0.0722) gets white, and exactly 0.179 falls
        // to white.
        if(L > c) {
            clr = Color.parseColor(black);
        } else {
            clr = Color.parseColor(white);
        }

        return clr;
    }

    // Share single color swatch
    public static void shareSwatch(Context context, Paint2 clr) {
        // The body runs heading, optional customer block, swatch text, a blank line, then the link
        // hint.
        String shareText = "";
        shareText += context.getString(R.string.share_heading, context.getString(R.string.app_name)) + "\n\n";
        // The customer and room lines appear only with a customer name, which must not be null.
        if(!clr.customerName.isEmpty()) {
            shareText += context.getString(R.string.title_customer_name) + ": " + clr.customerName + "\n";
            shareText += context.getString(R.string.title_room) + ": " + clr.roomName + "\n\n";
        }
        shareText += buildSwatchText(context, clr);
        shareText += "\n";
        shareText += context.getString(R.string.share_url_hint, context.getString(R.string.app_name), context.getString(R.string.url_dulux_app), context.getString(R.string.url_dulux)) + "\n\n";

        // Typed as PNG so receivers treat it as an image share, with the text carried alongside as
        // EXTRA_TEXT.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        // If writing the image fails, the exception is only printed and the intent still starts
        // with the text alone.
        try {
            File imageFile = saveSwatchImage(context, clr);
            // getUriForFile throws unless this authority names a FileProvider whose configured
            // paths cover the swatch directory; the read-grant flag lets the receiving app open
            // the URI.
            Uri contentUri = FileProvider.getUriForFile(context, "com.dalsatra.duluxcanada.fileprovider", imageFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (IOException e) {
            e.printStackTrace();
        }

        context.startActivity(shareIntent);
    }

    /**
     * Renders the card and writes it as a PNG into a Swatches folder under the app's internal
     * files directory, returning the new file; each call creates another file.
     */
    private static File saveSwatchImage(Context context, Paint2 clr) throws IOException {

        Bitmap image = renderSwatchCard(context, clr);

        // Save image to temp file
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Whitespace runs and hyphens become underscores, so a name like "Soft Grey-Blue" yields
        // "Soft_Grey_Blue" after the timestamp prefix.
        String imageFileName = timeStamp + "_" + clr.getName().replaceAll("\\s+", "_").replaceAll("-", "_");
        File storageDir = new File(context.getFilesDir(), "Android/data/com.dalsatra.duluxcanada/files/Swatches");

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        // createTempFile inserts a random part between prefix and suffix, so two saves of the same
        // color within one second still get distinct names; the 15-character timestamp meets its
        // three-character minimum prefix.
        File imageFile = File.createTempFile(imageFileName, ".png", storageDir);
        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            // PNG is lossless, so the quality of 100 has no effect; try-with-resources closes the
            // stream even if compress throws.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        return imageFile;
    }

    /**
     * Builds the per-color block used by both share methods: a title line, the LRV line, then any
     * notes one per line, every line ending in a newline.
     */
    private static String buildSwatchText(Context context, Paint2 clr) {
        String shareText = "";
        shareText += clr.getCollection() + ": " + clr.getName() + " - " + clr.number + "\n";
        // %.0f rounds half up, so 62.4 prints as "LRV: 62" and 62.5 as "LRV: 63".
        shareText += String.format(Locale.CANADA, "LRV: %.0f\n", clr.getLuminance());
        ArrayList<String> noteList = clr.getNoteList(false);
        // The notes header is written only when there is at least one note.
        if(!noteList.isEmpty()) {
            shareText += context.getString(R.string.title_notes) + ": \n";
            for(String str : noteList) {
                shareText += str + "\n";
            }
        }
        return shareText;
    }


    // Apply fade mask to bitmap
    public static Bitmap applyFadeMask(int scanProgress, Bitmap bitmap) {
        // The middle band is the card minus a twelfth of its height at top and bottom; progress is
        // the share of that band, counted from its bottom, kept fully opaque, while the rest of
        // the band keeps alpha 100 of 255.
        int width = bitmap.getWidth();
        // Above 95 the input bitmap itself is returned, not a copy.
        if(scanProgress > 95) { return bitmap; }
        int cardHeight = bitmap.getHeight();
        int heightInset = cardHeight / 12;
        int height = cardHeight - 2 * heightInset;

        // For a 360-pixel card the inset is 30 and the band 300; at progress 40, rows 210 to 330
        // stay opaque and rows 30 to 210 are dimmed.
        int rescaledHeight = height * scanProgress / 100;
        // At least one row: createBitmap refuses a height of 0, and progress 0 draws none of it.
        Bitmap maskedImage = Bitmap.createBitmap(width, Math.max(rescaledHeight, 1), Bitmap.Config.ARGB_8888);
        Bitmap maskCanvas = Bitmap.createBitmap(width, height - rescaledHeight, Bitmap.Config.ARGB_8888);
        maskedImage.eraseColor(Color.argb(255,255,255,255));
        maskCanvas.eraseColor(Color.argb(100,255,255,255));
        // The masks must reach the canvas before the card, since SRC_IN keeps the card only where
        // something is already drawn.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(maskCanvas, 0,heightInset, null);
        if (rescaledHeight > 0)
            canvas.drawBitmap(maskedImage, 0,cardHeight - rescaledHeight - heightInset, null);
        // SRC_IN keeps the card only where the masks were drawn, scaled by their alpha. The top
        // and bottom insets stay fully transparent.
        canvas.drawBitmap(bitmap, 0,0,paint);
        paint.setXfermode(null);
        return output;
    }

    // User feedback recommendation dialogs
    public static void showFeedbackDialog(Context context) {
        // Entry to the feedback flow: yes opens the rating dialog, no the contact dialog, and each
        // button dismisses this dialog before opening the next.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        alertDialog.setMessage(context.getString(R.string.feedback_message1));
        alertDialog.setPositiveButton(context.getString(R.string.yes), (dialog, which) -> {
            dialog.dismiss();
            showRatingDialog(context);
        }).setNegativeButton(context.getString(R.string.no), (dialog, which) -> {
            dialog.dismiss();
            showNegativeFeedbackDialog(context);
        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Offers three choices: open the app's store listing, write an email, or cancel.
     */
    private static void showRatingDialog(Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        alertDialog.setMessage(context.getString(R.string.feedback_message_positive));
        alertDialog.setPositiveButton(context.getString(R.string.feedback_rate), (dialog, which) -> {
            dialog.dismiss();
            // The market: scheme needs an installed store app; when none handles it,
            // ActivityNotFoundException falls back to the same listing as a web page.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.dalsatra.duluxcanada")));
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.dalsatra.duluxcanada")));
            }
        }).setNegativeButton(context.getString(R.string.feedback_email), (dialog, which) -> {
            dialog.dismiss();
            // ACTION_SENDTO with a mailto URI limits handlers to email apps; the address comes
            // from resources and the chooser title from feedback_contact.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:" + context.getString(R.string.feedback_email_address)));
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.feedback_contact)));
        }).setNeutralButton(context.getString(R.string.feedback_no_thanks), (dialog, which) -> dialog.cancel());
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Shown after a no answer; offers email, phone or cancel.
     */
    private static void showNegativeFeedbackDialog(Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        alertDialog.setMessage(context.getString(R.string.feedback_message_negative));
        alertDialog.setPositiveButton(context.getString(R.string.feedback_email), (dialog, which) -> {
            dialog.dismiss();
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:" + context.getString(R.string.feedback_email_address)));
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.feedback_contact)));
        }).setNegativeButton(context.getString(R.string.feedback_call), (dialog, which) -> {
            dialog.dismiss();
            // ACTION_DIAL opens the dialer with the number filled in but places no call, so no
            // call permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + context.getString(R.string.feedback_phone_number)));
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.feedback_call)));
        }).setNeutralButton(context.getString(R.string.feedback_no_thanks), (dialog, which) -> dialog.cancel());
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Draws the card offscreen: inflates the share layout with no parent, fills it with the color,
     * sets contrasting labels and logo, then measures, lays out and draws it into a 1080 by 360
     * bitmap.
     */
    private static Bitmap renderSwatchCard(Context context, Paint2 clr) {

        // Inflate layout
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.swatch_share_layout, null);
        TextView colorNameTextView = layout.findViewById(R.id.color_name_label);
        TextView colorCodeTextView = layout.findViewById(R.id.color_id_label);
        ImageView logoView = layout.findViewById(R.id.nix_logo_view);

        // Set background color
        short[] rgbValue =  ColorCodec.xyzToRgb(ColorCodec.labToXyz(clr.labValues,  ColorCodecKeys.DEFAULT), ColorCodecKeys.DEFAULT);
        // The color's Lab values go to XYZ and then to RGB with the default codec keys, and the
        // three components feed Color.rgb.
        int color = Color.rgb (rgbValue[0], rgbValue[1], rgbValue[2]);
        // This single black or white result sets both label colors and picks the logo below.
        int textColor = pickContrastColor(color);
        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setColor(color);

        layout.setBackground(bgShape);

        // Set contrast text and logo
        colorNameTextView.setText(clr.getName());
        colorCodeTextView.setText(clr.number);
        colorNameTextView.setTextColor(textColor);
        colorCodeTextView.setTextColor(textColor);
        colorNameTextView.setVisibility(View.VISIBLE);
        colorCodeTextView.setVisibility(View.VISIBLE);

        // Scale view
        colorNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45);
        colorCodeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45);
        // Sizes and margins are raw pixels that match the fixed-size bitmap, so the card comes out
        // the same on any screen density; each cast needs the view's parent in the layout to be a
        // RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) colorNameTextView.getLayoutParams();
        params.setMargins(42,42,42,0);
        colorNameTextView.setLayoutParams(params);
        params = (RelativeLayout.LayoutParams) colorCodeTextView.getLayoutParams();
        params.setMargins(42,0,42,42);
        colorCodeTextView.setLayoutParams(params);
        params = (RelativeLayout.LayoutParams) logoView.getLayoutParams();
        params.setMargins(42,220,42,0);
        logoView.setLayoutParams(params);
        // Black text means a light background, so the dark logo is used; white text gets the light
        // logo.
        if(textColor == Color.parseColor("#000000")) {
            logoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.dulux_logo_dark_small));
        } else {
            logoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.dulux_logo_light_small));
        }

        logoView.setVisibility(View.VISIBLE);

        // Draw into bitmap
        int width = 1080;
        int height = 360;
        // The view is never attached to a window, so it must be measured exactly and laid out
        // before draw, or its children would have no size.
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

        layout.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        layout.draw(canvas);

        return bitmap;
    }

    /**
     * Appends each code followed by a comma and then trims the last character, so ["A1","B2"]
     * gives the base URL plus ?colorslist=A1,B2.
     */
    public static String buildVisualizerUrl(Context context, ArrayList<String> colorList) {
        StringBuilder url = new StringBuilder(context.getString(R.string.url_visualizer) + "?colorslist=");
        for(String str : colorList) {
            url.append(str).append(",");
        }
        url = new StringBuilder(url.substring(0, url.length() - 1));
        return url.toString();
    }

    /**
     * Shares several colors in one message with one image per color; the list must not be empty,
     * since the customer block is read from its first element only.
     */
    public static void shareSwatches(Context context, ArrayList<Paint2> colorList) {
        ArrayList<String> brandList = new ArrayList<>();
        String shareText = "";
        shareText += context.getString(R.string.share_heading, context.getString(R.string.app_name)) + "\n\n";
        if(!colorList.get(0).customerName.isEmpty()) {
            shareText += context.getString(R.string.title_customer_name) + ": " + colorList.get(0).customerName + "\n";
            shareText += context.getString(R.string.title_room) + ": " + colorList.get(0).roomName + "\n\n";
        }
        for(int i = 0; i < colorList.size(); i++) {
            Paint2 clr = colorList.get(i);
            if(!brandList.contains(clr.brand)) {
                brandList.add(clr.brand);
            }
            // Each block is prefixed by its 1-based position through share_multiple_prefix.
            shareText += context.getString(R.string.share_multiple_prefix, i+1) + " " + buildSwatchText(context, clr);
            shareText += "\n";
        }
        shareText += context.getString(R.string.share_url_hint, context.getString(R.string.app_name), context.getString(R.string.url_dulux_app), context.getString(R.string.url_dulux)) + "\n\n";

        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        // contentArray is attached only after every image is saved, so a failure on any color
        // sends the text with no images.
        try {
            ArrayList<Uri> contentArray = new ArrayList<>();
            for(Paint2 clr : colorList) {
                File imageFile = saveSwatchImage(context, clr);
                Uri contentUri = FileProvider.getUriForFile(context, "com.dalsatra.duluxcanada.fileprovider", imageFile);
                contentArray.add(contentUri);
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, contentArray);

        } catch (IOException e) {
            e.printStackTrace();
        }
        context.startActivity(shareIntent);

    }

    public enum ScanMode {
        browsingLibrary,
        scanning,
        crossReference;
    }
}
