package com.almedor.mer_owolk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout, its Toolbar as action bar, an Up
 * arrow to the parent screen, and hands the toolbar's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private int toolbarTitle;

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * The class names of the screens that this one goes up to, the first declared one first.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar has its colours: the theme's colorPrimary and the text colour of
     * the toolbar theme.
     */
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
    }

    /**
     * Ads are not rebuilt; a screen reloads its ad area here.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(final int resId) {
        toolbarTitle = resId;
        setTitle(resId);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbarTitle != 0) {
            setTitle(toolbarTitle);
        }
        if (isToolbarEnabled()) {
            final int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary),
                    ThemeUtils.readColor(theme != 0 ? ThemeUtils.themeFor(this, theme) : this));
        }
    }

    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu,
                                          final boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up returns to the first parent screen that is not this one.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            for (String parent : getParentClassNamesArray()) {
                if (!parent.equals(getClass().getName())) {
                    startActivity(new Intent().setClassName(this, parent)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
