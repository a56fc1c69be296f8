/*
 * Part of the FishBun stand-in: the album picker that FishBun.startAlbum() opens in place of
 * FishBun's album and picker screens. It lists the device's images (MediaStore, newest first;
 * asks for the storage permission first if needed) in a three-column grid built in code. A tap
 * picks an image (numbered badge) or unpicks it; more than the maximum count is refused with the
 * "limit reached" text. OK (action bar, and under the grid if asked for) returns the picked URIs
 * with RESULT_OK under Define.INTENT_PATH as an ArrayList<Uri>, or shows the "nothing selected"
 * text when none is picked; with reach-limit-automatic-close, reaching the maximum returns at
 * once. Up and Back cancel.
 *
 * Must be declared in the app manifest:
 * <activity android:name="com.sangcomz.fishbun.AlbumPickerActivity" />
 */
package com.sangcomz.fishbun;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sangcomz.fishbun.define.Define;

import java.util.ArrayList;

/**
 * Unlike FishBun, which opens an album list first and then a picker for the chosen album, a single
 * grid here holds every image the MediaStore query returns, with no album step in between.
 */
public class AlbumPickerActivity extends AppCompatActivity {

    private static final String STATE_PICKED = "picked";
    private static final int PERMISSION_REQUEST = 1;
    private static final int MENU_OK = 1;
    private static final int COLUMNS = 3;

    private PickerOptions options;
    private final ArrayList<Uri> images = new ArrayList<>();
    private ArrayList<Uri> picked;
    private ImageGridAdapter gridAdapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = PickerOptions.latest != null ? PickerOptions.latest : new PickerOptions();
        ArrayList<Uri> saved = savedInstanceState == null
                ? null : savedInstanceState.<Uri>getParcelableArrayList(STATE_PICKED);
        picked = saved != null ? saved : new ArrayList<>(options.selectedImages);

        setContentView(buildLayout());
        setUpActionBar();

        String permission = readPermission();
        if (ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission},
                    PERMISSION_REQUEST);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(STATE_PICKED, picked);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem ok = menu.add(Menu.NONE, MENU_OK, Menu.NONE, android.R.string.ok);
        if (options.okButtonDrawable != null) {
            ok.setIcon(options.okButtonDrawable);
        }
        ok.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        if (item.getItemId() == MENU_OK) {
            confirm();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String readPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        }
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private View buildLayout() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        FrameLayout content = new FrameLayout(this);
        root.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        GridView grid = new GridView(this);
        grid.setNumColumns(COLUMNS);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(dp(2));
        grid.setVerticalSpacing(dp(2));
        gridAdapter = new ImageGridAdapter();
        grid.setAdapter(gridAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(images.get(position));
            }
        });
        content.addView(grid, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        emptyView = new TextView(this);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText("No images");
        content.addView(emptyView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        grid.setEmptyView(emptyView);

        if (options.buttonInAlbumActivity || getSupportActionBar() == null) {
            Button ok = new Button(this);
            ok.setText(android.R.string.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm();
                }
            });
            root.addView(ok, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }

    private void setUpActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && options.statusBarColor != null) {
            getWindow().setStatusBarColor(options.statusBarColor);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && options.lightStatusBar) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            if (options.homeAsUpIndicator != null) {
                bar.setHomeAsUpIndicator(options.homeAsUpIndicator);
            }
            if (options.actionBarColor != null) {
                bar.setBackgroundDrawable(new ColorDrawable(options.actionBarColor));
            }
        }
        updateTitle();
    }

    private void updateTitle() {
        CharSequence title = colored(options.actionBarTitle);
        CharSequence count = colored(options.allViewTitle + " (" + picked.size() + "/"
                + options.maxCount + ")");
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(title);
            bar.setSubtitle(count);
        } else {
            setTitle(title);
        }
    }

    private CharSequence colored(String text) {
        if (text == null || options.actionBarTitleColor == null) {
            return text;
        }
        SpannableString styled = new SpannableString(text);
        styled.setSpan(new ForegroundColorSpan(options.actionBarTitleColor), 0, text.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return styled;
    }

    private void loadImages() {
        images.clear();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                while (cursor.moveToNext()) {
                    images.add(ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idColumn)));
                }
            }
        } catch (SecurityException e) {
            images.clear();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        gridAdapter.notifyDataSetChanged();
    }

    private void toggle(Uri image) {
        if (picked.contains(image)) {
            picked.remove(image);
        } else if (picked.size() >= options.maxCount) {
            Toast.makeText(this, options.textLimitReached, Toast.LENGTH_SHORT).show();
            return;
        } else {
            picked.add(image);
            if (options.reachLimitAutomaticClose && picked.size() == options.maxCount) {
                finishWithPicked();
                return;
            }
        }
        gridAdapter.notifyDataSetChanged();
        updateTitle();
    }

    private void confirm() {
        if (picked.isEmpty()) {
            Toast.makeText(this, options.textNothingSelected, Toast.LENGTH_SHORT).show();
        } else {
            finishWithPicked();
        }
    }

    private void finishWithPicked() {
        Intent data = new Intent();
        data.putParcelableArrayListExtra(Define.INTENT_PATH, new ArrayList<>(picked));
        setResult(RESULT_OK, data);
        finish();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private final class ImageGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Uri getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Cell cell = convertView instanceof Cell ? (Cell) convertView : new Cell(parent.getContext());
            Uri image = images.get(position);
            cell.bind(image, picked.indexOf(image));
            return cell;
        }
    }

    /**
     * A square grid cell: the thumbnail, dimmed and numbered when picked.
     */
    private final class Cell extends FrameLayout {

        private final ImageView image;
        private final TextView badge;
        private Uri shown;

        Cell(Context context) {
            super(context);
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            badge = new TextView(context);
            badge.setGravity(Gravity.CENTER);
            badge.setTextColor(Color.WHITE);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.argb(0xCC, 0, 0, 0));
            circle.setStroke(dp(2), Color.WHITE);
            badge.setBackground(circle);
            LayoutParams badgeParams = new LayoutParams(dp(26), dp(26), Gravity.TOP | Gravity.END);
            badgeParams.setMargins(dp(6), dp(6), dp(6), dp(6));
            addView(badge, badgeParams);
        }

        void bind(Uri uri, int pickedIndex) {
            if (!uri.equals(shown)) {
                shown = uri;
                image.setImageDrawable(null);
                options.imageAdapter.loadImage(image, uri);
            }
            boolean isPicked = pickedIndex >= 0;
            badge.setVisibility(isPicked ? VISIBLE : GONE);
            badge.setText(isPicked ? String.valueOf(pickedIndex + 1) : "");
            image.setAlpha(isPicked ? 0.6f : 1f);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
