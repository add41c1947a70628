package com.elvenix.TamerAshour;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate lets the screen inflate its layout through the
 * setContentView() hook, then makes the layout's toolbar the action bar. Up leads to the first
 * parent screen named by getParentClassNamesArray() that is not this screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go up to. The style name ("material") is not used.
     */
    public static class ParentActivityHelper {

        public ParentActivityHelper() {
        }

        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClassName() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // The toolbar takes the activity label as its title until setToolbarTitle runs.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the screen's onCreate, so its controls exist. The toolbar's background colour,
     * when it is a plain colour, is the swatch; the tint is left to the toolbar theme (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatchColor = -1;
        Drawable background = findViewById(R.id.toolbar).getBackground();
        if (background instanceof ColorDrawable) {
            swatchColor = ((ColorDrawable) background).getColor();
        }
        onToolbarSwatchReady(swatchColor, -1);
        onDelayedAdLoad();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = isParentReachable() ? getParentClassName() : null;
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes the menu that the screen has inflated with the given inflater. The flag is false
     * at every call site.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called once the screen may load its ads; the screens then call AdLoader.load. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once the toolbar colours are known. -1 means "none" for either colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
    }

    protected void setToolbarTitle(int resId) {
        // The title reaches the support action bar, and so the toolbar, through the delegate.
        setTitle(resId);
    }

    /** Inflates the screen's layout, which holds the toolbar R.id.toolbar. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The first parent class name that is not this screen's own class, or null. */
    private String getParentClassName() {
        for (String name : getParentClassNamesArray()) {
            if (!name.equals(getClass().getName())) {
                return name;
            }
        }
        return null;
    }
}
