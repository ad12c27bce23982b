package ua.renlalix.nkkwidgets.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;

import ua.renlalix.nkkwidgets.util.MinimizeListener;

/**
 * Базовая от BaseActivity (минимальная) активность
 * <p>
 * Данная активность хранит в себе функциональность
 * отслеживания ухода приложения в фон
 * </p>
 */
public abstract class BaseMinimizeActivity extends BaseActivity {
    /**
     * Incremented in every onCreate and decremented in every onDestroy of this class and its
     * subclasses. It is shared by all of them and is not synchronized.
     */
    public static int ACTIVITY_COUNT = 0;
    /**
     * Обработчик закрытия приложения (уход программы в фон)
     */
    protected MinimizeListener mMinimize;

    /**
     * Обработчик закрытия приложения (уход программы в фон)
     */
    public MinimizeListener getMinimize() {
        return mMinimize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first because it sets isChangingConfigurations, which is read
        // below.
        super.onCreate(savedInstanceState);

        ACTIVITY_COUNT++;

        // Инициализация mMinimize - обработчик фона приложения
        mMinimize = new MinimizeListener(this);
        // Инициализация isMinimize
        if (savedInstanceState != null && !isChangingConfigurations) {
            mMinimize.setMinimize(savedInstanceState.getBoolean("isMinimize"));
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is unregistered before super.onDestroy runs.
        ACTIVITY_COUNT--;
        // Отключение слушателя mMinimize
        mMinimize.unregisterMinimize();

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Сохранение isMinimize
        outState.putBoolean("isMinimize", mMinimize.isMinimize());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Проверка состояния закрытия приложения (ухода в фон).
        mMinimize.checkMinimize();
    }
}
