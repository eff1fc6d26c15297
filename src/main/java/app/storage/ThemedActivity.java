/*
 * Base activity that applies the saved theme, adopts or builds a toolbar, serves font-aware
 * resources and keeps a static pointer to the activity in front. A subclass either lets onCreate
 * run or calls initActivity, which applies the theme before setContentView so the style is in
 * place when views inflate, then sets up the toolbar and applies fonts. Menu items for the three
 * theme modes go through ThemeManager.applyThemeAndRestart, and the home button runs the same back
 * path as the device back key.
 */
package app.storage;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.core.content.ContextCompat;
import fonts.FontManager;
import fonts.FontResources;
import me.drakeet.support.toast.ToastCompat;
import androidx.core.widget.NestedScrollView;

public class ThemedActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Set in onCreate, initActivity, onResume and onActivityResult and cleared in onPause, so
     * getCurrent can return null between one screen's pause and the next resume.
     */
    static ThemedActivity current = null;
    public static ThemedActivity getCurrent()
    {
        return current;
    }

    // Настройка тулбара
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupToolbar()
    {
        Toolbar toolbar = null;

        // Найден ли тулбар в этом интерфейсе?
        int toolbarid= ToolbarIds.toolbarId;
        // A layout that already contains a view with toolbarId keeps it; the cast assumes that
        // view is a Toolbar.
        View toolbarOrNull=findViewById(toolbarid);
        if (toolbarOrNull!=null) {

            // Тулбар уже существует, просто используем его вместо создания нового.
            toolbar = (Toolbar)toolbarOrNull;
        } //if

       // With no toolbar in the layout and a green primary color, the method returns before
       // setSupportActionBar, so the screen gets no action bar from here.
       if (toolbar == null) {

            // Тулбар на зеленой теме отключен
            if (isGreenTheme())
                return;

            // Нет тулбара в интерфейсе, поэтому создадим новый и добавим в макет в нулевой позиции

            toolbar = new Toolbar(this);
            toolbar.setId(toolbarid);

            // The default is 60 dp converted to pixels; at density 2.75 that is 165 px. The screen
            // checks below replace it with 125 or 75 pixels or 50 dp, and the last matching check
            // wins, so a screen that is both tall and normal gets 50 dp.
            int height = 60; // Высота панели инструментов по умолчанию
            height=(int)dpToPx(height);

            if (isTallScreen())
                   height=125; // Высота панели инструментов на высоком экране
            if (isLargeScreen())
                height=75;
            if (isMediumScreen()|| isNormalScreen())
                height=(int)dpToPx(50);


            toolbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

            int color = ContextCompat.getColor(this, ColorIds.toolbarColor);
            toolbar.setBackgroundColor(color);

           // Белый цвет иконки меню
            if (toolbar.getOverflowIcon() != null)
                toolbar.getOverflowIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

            toolbar.setVisibility(View.VISIBLE);

            // Тулбар добавляется в первый ViewGroup макета (внутрь контейнера прокрутки, если он есть)
            ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
            // If the content view has no child yet, getChildAt returns null, which fails the
            // instanceof test, so the toolbar is created but not attached.
            View viewToolbarParent = contentView.getChildAt(0);
            if (viewToolbarParent instanceof ViewGroup) {
                ViewGroup parentView = null;
                // A scroll container holds one direct child, so the toolbar goes into that child
                // instead; if that child is not a ViewGroup either, the toolbar is not attached.
                if (viewToolbarParent instanceof ScrollView
                        || viewToolbarParent instanceof NestedScrollView
                        || viewToolbarParent instanceof HorizontalScrollView)
                        parentView = (ViewGroup) viewToolbarParent;
                if (parentView != null) {
                    viewToolbarParent = parentView.getChildAt(0);
                }
                if (viewToolbarParent instanceof ViewGroup) {
                    ((ViewGroup) viewToolbarParent).addView(toolbar, 0);
                } // if
            }//if contentView ViewGroup
        }//if toolbar exist
        // The found or created toolbar becomes the action bar; home-as-up shows the navigation
        // icon that the non-black branch tints.
        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        if (!isBlackTheme()) {
            // On non-black themes the title is wrapped in an HTML font color tag and the
            // navigation icon is tinted white.
            ab.setTitle(fromHtml("<font color=\"#f0f0f0\">" + ab.getTitle() + "</font>"));

            // update icon color
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        }
    }//setupToolbar

    public String translate(String text)
    {
        // Text passes through unchanged until a FontManager exists and font translation is
        // enabled; the empty second argument goes straight to FontManager.translate.
        if (fontManager == null)
            return text;

        if (FontManager.isEnabled() == false)
            return text;

        return fontManager.translate(text,"");
    }//translate

    // вызывается всякий раз, когда нажимается кнопка возврата "Назад".  Позволяет вам запросить сохранение состояния.
    protected void onBeforeBackPressed() {
        // default does nothing
    }

    //******************************

    public float dpToPx(float dp) {
        // Uses the system density, not this activity's resources, and truncates to an int; 50 dp
        // at density 2.75 is 137.5, returned as 137.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public Spanned fromHtml(String html) {
        Spanned result;
        // FROM_HTML_MODE_COMPACT exists from API 24; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }//fromHtml

    //******************************

    protected boolean isBlackTheme() {
        return ThemeManager.isBlackTheme();
    }//isBlackTheme

    public boolean isGreenTheme() {
        int primaryColor = 0;

        TypedValue typedValue = new TypedValue();
        // A TypedArray must be recycled after use; a missing color reads as 0 and so never
        // matches.
        TypedArray a = obtainStyledAttributes(typedValue.data, new int[] { AttrIds.colorPrimaryAttr });
        primaryColor = a.getColor(0, 0);
        a.recycle();

        // Only this exact opaque value counts; a color one step away returns false.
        return (primaryColor==0xFF006000);
    }//isGreenTheme

    //******************************
    // Размеры экранов
    //******************************

    public boolean isTallScreen() {
        return ScreenUtils.isTallScreen(this);
    }
    public boolean isLargeScreen()  {
        return ScreenUtils.isLargeScreen(this);
    }
    public boolean isMediumScreen() {
        return ScreenUtils.isMediumScreen(this);
    }
    public boolean isNormalScreen() {
        return ScreenUtils.isNormalScreen(this);
    }

    //******************************

    protected void initActivity(Bundle savedInstanceState, int activityLayoutId) {
        // Calls AppCompatActivity.onCreate directly, so ThemedActivity.onCreate does not run on
        // this path and this method repeats its work in a different order.
        super.onCreate(savedInstanceState);
        current = this;
        if (fontManager == null)
            fontManager = new FontManager(this.getPackageName());

        // setTheme must come before setContentView, or the inflated views keep the previous style.
        ThemeManager.applyTheme(this);

        setContentView(activityLayoutId);
        setupToolbar();
        
        // Fonts are applied to the inflated views only when a current FontManager is set.
        if (FontManager.getCurrent() != null)
            fontManager.apply(this);
    }//initActivity

    //******************************

    public boolean createOptionsMenu(Menu menu, int menuId){
        // Создайте меню из ресурсов
        boolean result = super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // Inflates menuId into the menu passed in; the return value is the base class result.
        inflater.inflate(menuId, menu);
        return(result);
    }//createOptionsMenu

    //******************************

    void showToast(String text, int duration) {
        try {
            // Reads as finishing, or destroyed on API 17 and up where isDestroyed exists; a toast
            // for such a screen is skipped.
            boolean isFail = (isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed());
            if (!isFail) {
                ToastCompat.makeText(this, text, duration).show();
            }
        }catch (WindowManager.BadTokenException e) {
            // A window token that is no longer valid is logged instead of crashing.
            Log.e("Toast", e.getLocalizedMessage());
        }
    }//showToast

    public void showToastResource(int resId) {
        showToast(getString(resId), Toast.LENGTH_LONG);
    }
    public void showToastMessage(String text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    //******************************
    // API
    //******************************

    public FontManager fontManager;
    FontResources fontResources = null;

    @Override
    public Resources getResources() {
        Resources base = super.getResources();
        // While a current FontManager is set, every call returns the one FontResources built from
        // the base assets, metrics and configuration at first use.
        if (FontManager.getCurrent() != null) {
            // fontManager is created here too if neither initActivity nor onCreate has made it
            // yet.
            if (fontResources == null) {
                // Preallocate font manager (only once)
                if (fontManager == null)
                    fontManager = new FontManager(this.getPackageName());
                fontResources =
                        new FontResources(
                                fontManager,
                                base.getAssets(),
                                base.getDisplayMetrics(),
                                base.getConfiguration());
            }
            return fontResources;
        }
        return base;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        current = this;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Runs first so a subclass can save state before the screen closes; an exception from the
        // base back handling is printed and dropped.
        onBeforeBackPressed();  // Дайте действию возможность сохранить состояние
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//onBackPressed

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;

        ThemeManager.applyTheme(this);
        setupToolbar();

        if (fontManager == null)
            fontManager = new FontManager(this.getPackageName());

    }//onCreate

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Plain if-else on the ids; each theme item saves the mode, recreates this screen and
        // returns true to consume the event.
        if (item.getItemId() == ToolbarIds.autoThemeId) {
            ThemeManager.applyThemeAndRestart(this, ThemeManager.AUTO);
            return (true);
        } else
        if (item.getItemId() == ToolbarIds.blackThemeId) {
            ThemeManager.applyThemeAndRestart(this, ThemeManager.BLACK);
            return (true);
        } else
        if (item.getItemId() == ToolbarIds.whiteThemeId) {
            ThemeManager.applyThemeAndRestart(this, ThemeManager.WHITE);
            return (true);
        } else if (item.getItemId() == android.R.id.home) {
            // Home goes through onBackPressed so onBeforeBackPressed runs as for the back key.
            onBackPressed();
            return (true);
        }
        return(super.onOptionsItemSelected(item));
    }//onOptionsItemSelected

    /**
     * Called once when the screen is destroyed, so a screen can let go of what it holds.
     */
    protected void releaseResources() {
    }

    @Override
    protected void onDestroy() {
        // Subclasses release what they hold before the base class tears the activity down.
        releaseResources();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so getCurrent does not return a paused screen.
        current = null;
    }//onPause

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }//onResume

}//ThemedActivity
