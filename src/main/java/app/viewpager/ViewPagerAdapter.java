package app.viewpager;

import android.database.DataSetObservable;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

/**
 * 数据适配器抽象类
 *
 */
public abstract class ViewPagerAdapter {

    /**
     * Holds no fields; item count and views come entirely from the subclass's implementations of
     * the four abstract methods.
     */
    public ViewPagerAdapter() {
        // 创建的观察者对象未被保存
        new DataSetObservable();
    }

    /**
     * 返回数据源个数
     *
     * @return 数据源个数
     */
    public abstract int getCount();

    /**
     * 视图填充时回调
     *
     * @param container 容器视图
     */
    public abstract void startUpdate(@NonNull ViewGroup container);

    /**
     * 视图销毁时回调
     *
     * @param container 容器视图
     * @param position  item的位置
     * @param object    被销毁的目标对象
     */
    public abstract void destroyItem(@NonNull ViewGroup container, int position,
                                     @NonNull Object object);

    /**
     * 视图填充结束后回调
     *
     * @param container 容器视图
     */
    public abstract void finishUpdate(@NonNull ViewGroup container);
}
