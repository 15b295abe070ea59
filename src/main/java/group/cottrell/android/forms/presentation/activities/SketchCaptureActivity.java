/*
 * Lets the user draw a sketch answer over an optional background image and saves it into the
 * active submission. onCreate looks up the SketchAnswer from the path passed in the intent and
 * finishes at once if it can't. It then builds two spring-animated pop-up menus, one for pen
 * colours and one for pen or eraser. The background comes from the question's own resource, or via
 * selectImage from the camera or gallery, whose results return through onActivityResult and are
 * drawn behind the sketch. Done shows a progress dialog, stores the canvas bitmap (or clears the
 * answer if nothing was drawn) and closes, or shows a failure dialog; a receiver registered only
 * while resumed reapplies the theme background.
 */
package group.cottrell.android.forms.presentation.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.tumblr.backboard.performer.MapPerformer;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.Resource;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.data.answers.SketchAnswer;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.listeners.ImageOptionListener;
import group.cottrell.android.forms.presentation.util.PermissionsRequest;
import group.cottrell.android.forms.presentation.util.SnackBarFactory;
import group.cottrell.android.forms.presentation.viewmodels.ImageQuestionModel;
import group.cottrell.android.forms.presentation.viewmodels.SketchToolType;
import group.cottrell.android.forms.presentation.viewmodels.SketchToolsModel;
import group.cottrell.android.forms.presentation.views.DrawingCaptureView;
import group.cottrell.android.forms.presentation.views.ImageCapture;
import group.cottrell.android.forms.presentation.views.ImageSourcePicker;
import group.cottrell.android.forms.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SketchCaptureActivity extends BaseCompatActivity implements View.OnClickListener, ImageOptionListener {

    // capture activity ids
    private static final int CAPTURE_IMAGE_FROM_CAMERA_ACTIVITY_REQUEST_CODE = 34243;
    /**
     * Request codes let onActivityResult tell the camera result from the gallery result; any other
     * code is passed to the superclass.
     */
    private static final int CAPTURE_IMAGE_FROM_GALLERY_ACTIVITY_REQUEST_CODE = 3434;
    /**
     * Intent extra holding the path of the SketchAnswer inside the active submission; without it
     * the activity finishes in onCreate.
     */
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY = "group.cottrell.android.forms.presentation.activities.SketchCaptureActivity.answerPath";

    /** attributes **/
    private SketchAnswer answer;

    /**
     * Absolute path of the file the camera is asked to write. It is also stored in
     * FormsApplication so finishCaptureFromCamera can fall back to that copy when this field is
     * null or empty.
     */
    private String fileName;
    /**
     * Set while a save runs and reset to null each time it is dismissed, so a later dismiss does
     * not act on an old dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Non-null only between onResume and onPause.
     */
    private ThemeChangeReceiver themeReceiver;

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.clear) RelativeLayout clear;
    @BindView(R.id.done) RelativeLayout done;
    @BindView(R.id.colors) RelativeLayout colorsMenuLayout;
    @BindView(R.id.toolsMenuLayout) RelativeLayout toolsMenuLayout;
    @BindView(R.id.color_button) RelativeLayout colorButton;
    @BindView(R.id.color_layout) RelativeLayout colorLayout;
    @BindView(R.id.tools) FloatingActionButton toolsIcon;
    @BindView(R.id.tools_layout) RelativeLayout toolsLayout;

    /**
     * Each spring moves its menu between closed (0) and open (1); every item of that menu listens
     * to it and rises as the value grows.
     */
    private Spring toolsButtonSpring;
    private Spring colorButtonSpring;

    /**
     * Each flag says which end value its spring was last sent to, so every toggle sends it to the
     * other end; flag and end value must change together.
     */
    private boolean isColorMenuOpened = false;
    private boolean isToolsMenuOpened = false;

    private View containerView;
    private DrawingCaptureView captureView;
    /**
     * Colour the pen uses when the pen tool is picked again after erasing. It starts as black in
     * buildColorsMenu and changes whenever a colour item is tapped.
     */
    private int currentPenColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Parsing comes before inflating the layout, so a missing or unusable answer ends the
        // activity without building any views.
        if (!parseIntentData()) {
            finish();
            return;
        }
        // answer can still be null here if the submission returned null for the path without
        // throwing.
        Utils.assertTrue(answer != null);
        setTitle(R.string.sketch_capture_activity_title);
        setContentView(R.layout.sketch_capture_activity);
        // Binding must come before setToolbar and the menu builders, which use the bound views.
        ButterKnife.bind(this);
        setToolbar(toolbar);
        Utils.forceCurrentOrientationForActivity(this);
        containerView = findViewById(R.id.SketchCaptureContainerView);
        captureView = (DrawingCaptureView) findViewById(R.id.SketchAnswerCaptureView);
        captureView.setInitialTouchWidth(DrawingCaptureView.PEN_WIDTH);
        // Needs captureView, so it must run after the view is found above.
        setBackgroundFromResource();

        // The colours menu runs first and sets currentPenColor to black, which the pen tool then
        // uses.
        buildColorsMenu(colorsMenuLayout);
        buildToolsMenu(toolsMenuLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // add theme change listener
        if (themeReceiver == null) {
            themeReceiver = new ThemeChangeReceiver(this);
            themeReceiver.register();
        }

        // Reapplied on every resume, which also picks up theme broadcasts sent while the receiver
        // was unregistered.
        updateTheme();
    }

    @Override
    protected void onPause() {

        // stop listening for theme changes
        if (themeReceiver != null) {
            themeReceiver.unregister();
            themeReceiver = null;
        }

        // No progress dialog is left showing once the activity leaves the foreground.
        hideProgressDialog();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
    }

    @OnClick(R.id.camera)
    public void selectImage() {
        final ImageQuestionModel imageQuestionModel = new ImageQuestionModel();
        imageQuestionModel.setHasCamera(ImageCapture.hasCamera(this));
        imageQuestionModel.setHasGallery(!answer.getQuestion().cameraOnly());
        if (!imageQuestionModel.hasGallery() && !imageQuestionModel.hasCamera()) {
            SnackBarFactory.createSnackbar(this, null, "This device has no camera and gallery is disabled.").show();
        } else if (imageQuestionModel.hasGallery() && !imageQuestionModel.hasCamera()) {
            startCaptureFromGallery();
        } else if (!imageQuestionModel.hasGallery() && imageQuestionModel.hasCamera()) {
            startCaptureFromCamera();
        } else {
            final ImageSourcePicker bottomSheetDialogFragment = new ImageSourcePicker();
            final Bundle args = new Bundle();
            args.putParcelable("data", imageQuestionModel);
            bottomSheetDialogFragment.setArguments(args);
            bottomSheetDialogFragment.setListener(this);
            // commitAllowingStateLoss lets the picker appear even after the activity state is
            // saved, at the cost of the picker being dropped if the activity is rebuilt.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(bottomSheetDialogFragment, bottomSheetDialogFragment.getTag())
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Also called from ThemeChangeReceiver when a theme broadcast arrives.
     */
    void updateTheme() {
        Theme.configureBackground(this, containerView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CAPTURE_IMAGE_FROM_CAMERA_ACTIVITY_REQUEST_CODE:
                finishCaptureFromCamera(resultCode);
                break;
            case CAPTURE_IMAGE_FROM_GALLERY_ACTIVITY_REQUEST_CODE:
                finishCaptureFromGallery(resultCode,data);
                break;
            default:
                super.onActivityResult(requestCode,resultCode,data);
                break;
        }
    }

    /**
     * Returns true only when the intent carries a path, a submission is active, and the lookup and
     * cast to SketchAnswer do not throw; each failure is logged and leaves valid false.
     */
    private boolean parseIntentData() {
        boolean valid = false;

        final String answerPath = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);
        if (answerPath == null) {
            FormsLog.logError(this,"SketchCaptureActivity","parseIntentData","missing answer path");
        } else {
            final Submission submission = FormStore.getInstance().getActiveSubmission();
            if (submission == null) {
                FormsLog.logError(this,"SketchCaptureActivity","parseIntentData","no active submission");
            } else {
                try {
                    // An answer of another type fails here with ClassCastException, which the
                    // catch below logs.
                    answer = (SketchAnswer)submission.getAnswer(answerPath);
                    valid = true;
                } catch (Exception e) {
                    FormsLog.logError(this,"SketchCaptureActivity","parseIntentData",e);
                }
            }
        }

        return valid;
    }

    /**
     * Shows the question's own background image, if it has one, with a flip value of 0. Any
     * failure is logged locally and the canvas keeps no background.
     */
    private void setBackgroundFromResource() {
        try {
            final Resource resource = answer.getQuestion().getBackgroundResource();
            if (resource == null) {
                // no resource? nothing to do here.
                return;
            }

            final String imagePath = resource.getContent().getAbsolutePath();
            final Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

            // Posted so setBackground runs on the UI thread after the view is attached rather than
            // during onCreate.
            captureView.post(() -> captureView.setBackground(bitmap,0));
        } catch (Exception e) {
            FormsLog.logErrorLocally(getClass().getName(),"setBackgroundFromResource",e);
        }
    }

    private void startCaptureFromCamera() {
        // Capture starts only once camera and storage access are granted; the lambda runs at that
        // point.
        PermissionsRequest.withCameraAndExternalStorageAccess(
                this,
                getString(R.string.image_controller_camera_permissions_rationale),
                () -> {
                    // create image capture intent
                    final String formQuestion = answer.getTitle().replaceAll("[^a-zA-Z0-9]", "_");
                    // The answer title becomes part of the file name with every character outside
                    // A-Z, a-z and 0-9 replaced by an underscore, so "Site plan #2" gives
                    // "Site_plan__2".
                    fileName = ImageCapture.createImageFile(formQuestion, SketchCaptureActivity.this).getAbsolutePath();
                    // Kept application-wide as well, so the path is still known if this activity
                    // is recreated while the camera app is in front.
                    FormsApplication.setCurrentImageCapturePath(fileName);

                    final Intent intent = ImageCapture.intentForImageFromCamera(fileName, SketchCaptureActivity.this);
                    // A null intent means no capture can start, so nothing is launched.
                    if (intent == null) {
                        return;
                    }

                    // show capture activity
                    startActivityForResult(intent, CAPTURE_IMAGE_FROM_CAMERA_ACTIVITY_REQUEST_CODE);
                });
    }

    /**
     * Does nothing unless the camera reported RESULT_OK.
     */
    private void finishCaptureFromCamera(int resultCode) {

        // did we get an image to process
        if (resultCode == Activity.RESULT_OK) {

            // get file name
            if (fileName == null) {
                // Both a null and an empty path fall back to the application-wide path saved
                // before launch.
                fileName = FormsApplication.getCurrentImageCapturePath();
            } else if (TextUtils.isEmpty(fileName)) {
                fileName = FormsApplication.getCurrentImageCapturePath();
            }

            // did we get a file name to process
            final File file = new File(fileName);
            // A missing or zero-length file means the camera wrote nothing, so only an error is
            // logged.
            if (!file.exists() || (file.length() == 0)) {
                FormsLog.logErrorLocally("SketchCaptureActivity", "finishCaptureFromCamera", "camera did not fill cached image");
            } else {
                try {
                    final String imagePath = file.getAbsolutePath();
                    // The image is decoded scaled to the longest screen edge, and its EXIF
                    // orientation is passed to setBackground as the flip value.
                    final int screenSize = ImageCapture.getMaxScreenEdge(this);
                    final Bitmap bitmap = ImageCapture.decodeBitmapToSize(imagePath,screenSize);
                    final int flip = ImageCapture.getExifOrientation(imagePath);

                    captureView.setBackground(bitmap,flip);

                    // tell the gallery about the image from here, once it has been used
                    Utils.galleryUpdate(file, this);

                } catch (Exception exception) {
                    FormsLog.logErrorLocally("SketchCaptureActivity", "finishCaptureFromCamera", exception);
                }
            }
        }
    }

    private void startCaptureFromGallery() {
        // The gallery needs only storage access.
        PermissionsRequest.withExternalStorageAccess(
                this,
                getString(R.string.image_controller_gallery_permissions_rationale),
                () -> {
                    final Intent intent = ImageCapture.intentForImageFromGallery();
                    if (intent == null) {
                        return;
                    }

                    startActivityForResult(intent, CAPTURE_IMAGE_FROM_GALLERY_ACTIVITY_REQUEST_CODE);
                });
    }

    /**
     * Cancelled picks, a null result intent or a result without a URI are ignored without any
     * message.
     */
    private void finishCaptureFromGallery(int resultCode, Intent data) {
        // did we get an image to process
        if ((resultCode == Activity.RESULT_OK) && (data != null)) {
            final Uri uri = data.getData();
            if (uri != null) {
                try {
                    // Scaled to the longest screen edge, the same as camera images.
                    int screenSize = ImageCapture.getMaxScreenEdge(this);
                    final Bitmap bitmap = ImageCapture.getImageFromGallery(this,uri,screenSize);
                    final int flip = ImageCapture.getExifOrientation(this,uri);

                    captureView.setBackground(bitmap,flip);

                } catch (Exception exception) {
                    FormsLog.logErrorLocally("SketchCaptureActivity", "finishCaptureFromGallery", exception);
                }
            }
        }
    }

    @OnClick(R.id.clear)
    public void clearCanvas(){
        // Only the canvas is cleared; the stored answer changes only when Done saves.
        captureView.clear();
    }

    @OnClick(R.id.done)
    public void startSavingAnswer() {
        showSaveStarted();
        FormsApplication.runInThreadPool(this::saveAnswer);
    }

    private void saveAnswer() {
        // The work is queued back onto the UI thread because it reads the canvas bitmap there; the
        // pool thread only schedules it.
        BaseActivity.queueOnUiThread(() -> {
            try {
                // A blank canvas clears any earlier sketch instead of saving an empty image.
                if (captureView.isBlank()) {
                    answer.clearAnswer();
                } else {
                    // save the bitmap on the ui thread
                    answer.setAnswer(SketchCaptureActivity.this,captureView.getBitmap());
                }

                // Reached only when saving did not throw; it closes the activity.
                saveSuccessful();

            } catch (Exception e) {
                FormsLog.logError(this,"SketchCaptureActivity","saveAnswer",e);
                // On failure the dialog goes away and the user stays on the sketch, so Done can be
                // pressed again.
                hideProgressDialog();
                showSaveFailed();
            }
        });
    }

    private void showSaveStarted() {
        BaseActivity.queueOnUiThread(() -> {
            // Drops any dialog already showing so only the newest is held in progressDialog.
            hideProgressDialog();

            progressDialog = BaseActivity.showProgressDialog(
                    SketchCaptureActivity.this,
                    null,
                    getText(R.string.sketch_capture_save_progress),
                    true);
        });
    }

    private void hideProgressDialog() {
        // Works whether or not a dialog is showing; the field is cleared afterwards either way.
        BaseActivity.dismissDialog(progressDialog,"SketchCaptureActivity","hideProgressDialog");
        progressDialog = null;
    }

    private void saveSuccessful() {
        BaseActivity.queueOnUiThread(() -> {
            hideProgressDialog();
            // The answer is already stored in the submission when the activity closes.
            finish();
        });
    }

    private void showSaveFailed() {
        BaseActivity.queueOnUiThread(() -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(SketchCaptureActivity.this);
            builder.setTitle(R.string.sketch_capture_save_failed_dialog_title);
            builder.setMessage(R.string.sketch_capture_save_failed_dialog_message);
            // The button has no action of its own; pressing it just closes the dialog.
            builder.setPositiveButton(R.string.sketch_capture_save_failed_dialog_button, (dialog, which) -> {

            });
            builder.show();
        });
    }

    /**
     * Builds one round button per tool in rootView, stacked behind toolsLayout until the spring
     * opens the menu. Item size is the screen height divided by the tool count and by 6: a 1920 px
     * tall screen with 2 tools gives 160 px buttons holding 80 px icons.
     */
    private void buildToolsMenu(RelativeLayout rootView) {

        final List<SketchToolsModel> icons = getSketchIcons();
        final List<View> layouts = new ArrayList<>();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float height = displaymetrics.heightPixels;
        final float itemHeight = (float) (height / icons.size() / 6.0);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) itemHeight, (int) itemHeight);
        // Every item starts at the same bottom-centre spot; only the spring's Y translation
        // spreads them out.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) itemHeight/2, (int) itemHeight/2);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        for (final SketchToolsModel icon : icons) {

            final RelativeLayout layout = new RelativeLayout(this);
            layout.setLayoutParams(layoutParams);
            layout.setBackgroundResource(R.drawable.sketch_icon_bg);

            final ImageView iconView = new ImageView( this);
            iconView.setLayoutParams(params);
            final Drawable drawable = icon.getIcon();
            // Menu icons are tinted with the menu icon colour; the chosen tool's icon is tinted
            // white when shown on the tools button.
            drawable.setColorFilter(ContextCompat.getColor(this, R.color.sketch_menu_icon_color), PorterDuff.Mode.SRC_ATOP);
            iconView.setImageDrawable(drawable);

            layout.addView(iconView);

            // set the drawing tag as necessary
            layout.setTag(icon.getSketchToolType());
            // Picking a tool selects it, toggles the menu closed and shows that tool's icon on the
            // tools button.
            layout.setOnClickListener(v -> {
                setSelectedTool((SketchToolType) v.getTag());
                toolsButtonSpring.setEndValue(isToolsMenuOpened ? 0f : 1f);
                isToolsMenuOpened = !isToolsMenuOpened;

                // The lookup always finds the type, since every tag comes from getSketchIcons.
                final Drawable selectedIcon = getSketchIcon((SketchToolType) v.getTag()).getIcon();
                selectedIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                toolsIcon.setImageDrawable(selectedIcon);
            });
            layouts.add(layout);
            rootView.addView(layout);

        }

        // Re-adding the tools button makes it the last child, so it is drawn over the items and
        // gets touches before them.
        rootView.removeView(toolsLayout);
        rootView.addView(toolsLayout);

        float toolsButtonSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
        toolsButtonSpring  = SpringSystem.create().createSpring();
        for (View layout : layouts) {

            // MapPerformer maps spring values 0 to 1 onto translation 0 to minus the offset. With
            // a 55 dp button at 3x density (165 px) and 160 px items, item 0 rises 198 px and item
            // 1 rises 390 px, so each sits 1.2 item heights above the one before.
            toolsButtonSpring.addListener(new MapPerformer(layout, View.TRANSLATION_Y, 0, 1, 0, -(1.2f * toolsButtonSize + layouts.indexOf(layout) * itemHeight * 1.2f)));
            // End value 0 keeps the menu closed at start.
            toolsButtonSpring.setEndValue(0);

        }


        // The tools button only toggles the menu; the tool changes when an item is picked.
        toolsLayout.setOnClickListener(v -> {
            toolsButtonSpring.setEndValue(isToolsMenuOpened ? 0 : 1);
            isToolsMenuOpened = !isToolsMenuOpened;
        });
    }

    /**
     * Same layout as the tools menu but with one circle per colour, sized by dividing the screen
     * height by the colour count and by 3; 1920 px and 5 colours give 128 px circles. Taps on
     * colour items go to this activity's onClick.
     */
    private void buildColorsMenu(RelativeLayout rootView) {

        final List<Integer> colors = getColors();
        currentPenColor = Color.BLACK;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float height = displaymetrics.heightPixels;
        final float itemHeight = (float) (height / colors.size() / 3.0);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) itemHeight, (int) itemHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // getColors returns a new list of the same five colours, so this length matches colors.
        final View[] layouts = new View[getColors().size()];
        for (int i = 0,l=layouts.length; i<l; i++) {
            layouts[i] = new View(this);
            layouts[i].setLayoutParams(layoutParams);
            layouts[i].setOnClickListener(this);
            final Drawable colorDrawable = ContextCompat.getDrawable(this, R.drawable.circle_white);
            colorDrawable.setColorFilter(colors.get(i), PorterDuff.Mode.SRC_ATOP);
            layouts[i].setBackground(colorDrawable);
            // The tag holds the ARGB colour that onClick reads back.
            layouts[i].setTag(colors.get(i));
            rootView.addView(layouts[i]);
        }
        final Drawable colorDrawable = ContextCompat.getDrawable(this, R.drawable.color_button);
        // The colour button starts black to match currentPenColor.
        colorDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        colorButton.setBackground(colorDrawable);

        colorsMenuLayout.removeView(colorLayout);
        colorsMenuLayout.addView(colorLayout);
        float colorsButtonSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
        colorButtonSpring  = SpringSystem.create().createSpring();
        for (int i = 0, l= layouts.length; i<l; i++) {
            View layout = layouts[i];
            // Item i rises 1.2 times the button size plus i times 1.2 item heights; with a 165 px
            // button and 128 px items, item 2 rises 198 + 307.2 = 505.2 px.
            colorButtonSpring.addListener(new MapPerformer(layout, View.TRANSLATION_Y, 0, 1, 0, -(1.2f * colorsButtonSize + i * itemHeight * 1.2f)));
            colorButtonSpring.setEndValue(0);
        }


        colorLayout.setOnClickListener(v -> {
            colorButtonSpring.setEndValue(isColorMenuOpened ? 0 : 1);
            isColorMenuOpened = !isColorMenuOpened;
        });
    }

    /**
     * The order here sets the stacking order of the colour menu, the first colour nearest the
     * button.
     */
    private List<Integer> getColors() {

        List<Integer> res = new ArrayList<>();

        res.add(Color.BLUE);
        res.add(Color.GREEN);
        res.add(Color.BLACK);
        res.add(Color.RED);
        res.add(Color.YELLOW);

        return res;
    }

    /**
     * Each call builds new models with new drawables; the order sets the stacking order of the
     * tools menu.
     */
    public List<SketchToolsModel> getSketchIcons(){

        List<SketchToolsModel> res = new ArrayList<>();

        res.add(new SketchToolsModel(SketchToolType.BigPen,ContextCompat.getDrawable(this, R.drawable.pencil)));
        res.add(new SketchToolsModel(SketchToolType.Eraser,ContextCompat.getDrawable(this, R.drawable.sketch_eraser)));

        return res;
    }

    /**
     * Linear search over a freshly built list; returns null when the type is not in
     * getSketchIcons.
     */
    public SketchToolsModel getSketchIcon(SketchToolType sketchToolType){

        List<SketchToolsModel> sketchToolsModels = getSketchIcons();
        for(SketchToolsModel sketchToolsModel:sketchToolsModels){
            if(sketchToolsModel.getSketchToolType().equals(sketchToolType)){
                return sketchToolsModel;
            }
        }
        return null;
    }

    /**
     * The pen reuses currentPenColor, so returning from the eraser keeps the last colour; any
     * other tool type changes nothing.
     */
    public void setSelectedTool(SketchToolType sketchToolType){
        switch (sketchToolType){
            case Eraser:{
                captureView.setErasing();
                break;
            } case BigPen:{
                captureView.setDrawing(currentPenColor);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        colorButtonSpring.setEndValue(isColorMenuOpened ? 0 : 1);
        isColorMenuOpened = !isColorMenuOpened;

        final Drawable colorDrawable = ContextCompat.getDrawable(this, R.drawable.circle_white);
        colorDrawable.setColorFilter((Integer)v.getTag(), PorterDuff.Mode.SRC_ATOP);
        colorButton.setBackground(colorDrawable);

        captureView.setDrawing((Integer) v.getTag());
        // Stored so a later pen pick from the tools menu keeps this colour.
        currentPenColor = (int)v.getTag();
    }

    @Override
    public void galleryButtonClicked() {
        startCaptureFromGallery();
    }

    @Override
    public void cameraButtonClicked() {
        startCaptureFromCamera();
    }

    /**
     * Calls back into the activity it was created with whenever a matching theme broadcast
     * arrives.
     */
    class ThemeChangeReceiver extends BroadcastReceiver {

        SketchCaptureActivity activity;

        ThemeChangeReceiver(SketchCaptureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.updateTheme();
        }

        void register()
        {
            // The filter matches the theme-changed action and also lists the theme category.
            final IntentFilter filter = new IntentFilter();
            filter.addCategory("group.cottrell.android.forms.CATEGORY_THEME");
            filter.addAction("group.cottrell.android.forms.ACTION_THEME_CHANGED");
            activity.registerReceiver(this, filter);
        }

        void unregister()
        {
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }
}
