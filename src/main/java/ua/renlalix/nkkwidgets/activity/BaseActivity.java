package ua.renlalix.nkkwidgets.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import ua.renlalix.nkkwidgets.R;

/**
 * Базовая утилитная активность
 * <p>
 * Данная активность хранит в себе функциональность,
 * общую практически для всех активностей приложения
 * </p>
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Ссылка на ActionBar
     */
    protected ActionBar mActionBar;
    /**
     * Флаг показывающий, что идет изменение конфигурации экрана
     */
    protected boolean isChangingConfigurations = false;
    /**
     * Флаг показывающий, что первый запуск активности
     */
    protected boolean isFirstStart = true;
    /**
     * Флаг включения кнопки "назад" на ActionBar
     */
    private boolean actionBarBackEnabled = false;

    /**
     * Returns true only when an active network reports itself connected; no active network counts
     * as offline. With alert set, the offline case also shows a toast.
     */
    @SuppressWarnings("deprecation")
    public boolean isOnline(boolean alert) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        if (alert) showErrorMessage(R.string.err_no_internet);
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is null when the theme has no action bar, and setActionBarBackEnable dereferences
        // it without a check.
        mActionBar= getSupportActionBar();
        // A non-null bundle means the activity is being recreated, so this is no longer the first
        // start.
        if (savedInstanceState != null) {
            isFirstStart = false;
            // Инициализация isChangingConfigurations
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // On HONEYCOMB and later the flag comes from the value written in
                // onSaveInstanceState. Earlier versions treat a retained non-configuration
                // instance as the sign of a configuration change.
                isChangingConfigurations = savedInstanceState.getBoolean("isChangingConfigurations");
            } else if (getLastNonConfigurationInstance() != null) {
                isChangingConfigurations = true;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the activity only after setActionBarBackEnable has been called; otherwise
        // the superclass handles it.
        if (actionBarBackEnabled)
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    return true;
            }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // A non-null marker object; it carries no state.
        return new Object();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Сохранение isChangingConfigurations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Saves the platform's own isChangingConfigurations() result so onCreate of the new
            // instance can read it.
            outState.putBoolean("isChangingConfigurations", isChangingConfigurations());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Отсылка отчета в Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both flags are reset on every stop. After the first stop isFirstStart stays false, and
        // isChangingConfigurations describes only the current creation.
        isChangingConfigurations = false;
        isFirstStart = false;
        // Отсылка отчета в Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Включение и отображение стрелки (кнопки) "назад" на ActionBar
     */
    protected final void setActionBarBackEnable() {
        // Включение стрелки (кнопки) "назад" на ActionBar
        mActionBar.setDisplayHomeAsUpEnabled(true);
        // Включение флага показывающего, что включена стрелка (кнопка) "назад" на ActionBar
        actionBarBackEnabled = true;
    }

    /**
     * Отобразить диалог
     *
     * Если диалог уже добавлен (isAdded() == true),
     * повторно он не отображается
     */
    public DialogFragment showDialog(Class<? extends DialogFragment> dialogFragment){
        return showDialog(dialogFragment, null);
    }

    /**
     * Отобразить диалог
     *
     * Если диалог уже добавлен (isAdded() == true),
     * повторно он не отображается
     */
    public DialogFragment showDialog(Class<? extends DialogFragment> dialogFragment, Bundle args) {
        // The class's simple name is the fragment tag, so at most one dialog per class is shown. A
        // dialog already in the manager is reused, and args are not applied to it.
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().
                findFragmentByTag(dialogFragment.getSimpleName());

        if (fragment == null) {
            try {
                // Needs a public no-arg constructor. If instantiation fails, the stack trace is
                // printed and null is returned.
                fragment = dialogFragment.newInstance();
                if (args != null)
                    fragment.setArguments(args);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // The isAdded check keeps a reused fragment from being shown twice.
        if (fragment != null && !fragment.isAdded()) {
            fragment.show(getSupportFragmentManager(), dialogFragment.getSimpleName());
        }

        return fragment;
    }

    /**
     * Отобразить стандартное сообщение об ошибке http
     */
    public void showErrorHttp() {
        showErrorMessage(R.string.err_http_request);
    }

    /**
     * Отобразить сообщение об ошибке
     */
    public void showErrorMessage(@StringRes int message) {
        showErrorMessage(getString(message), false);
    }

    /**
     * Отобразить сообщение об ошибке
     */
    public void showErrorMessage(String message) {
        showErrorMessage(message, false);
    }

    /**
     * Отобразить сообщение об ошибке
     */
    public void showErrorMessage(String message, boolean top) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        // With top set, the toast is placed at the top, 200 px down.
        if (top)
            toast.setGravity(Gravity.TOP, 0, 200);
        toast.show();
    }

    /**
     * Отобразить сообщение об ошибке (сверху)
     */
    public void showErrorMessageOnTop(@StringRes int message) {
        showErrorMessage(getString(message), true);
    }
}
