/*
 * Creates a presenter by reflection: it walks up from the view's runtime class, looks at each
 * generic superclass's type arguments, and instantiates the first one that is a Presenter class
 * through its no-argument constructor.
 */
package com.cysanor.freebook.mvpbase.factory;

import com.cysanor.freebook.mvpbase.base.contract.Presenter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 按 View 类声明的泛型参数（BaseMVPActivity&lt;P&gt; / BaseMVPFragment&lt;P&gt; 中的 P）创建 Presenter。
 */
public class PresenterFactory {

    private PresenterFactory() {
    }

    /**
     * @return 新建的 Presenter；找不到可实例化的 Presenter 类型时返回 null
     */
    @SuppressWarnings("unchecked")
    public static <P> P create(Object view) {
        if (view == null) {
            return null;
        }
        Class<?> cls = view.getClass();
        // Walks up the hierarchy because a concrete view extending a generic base may declare no
        // type arguments itself; reaching Object ends the search with null.
        while (cls != null && cls != Object.class) {
            Type type = cls.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                for (Type arg : ((ParameterizedType) type).getActualTypeArguments()) {
                    // Only a plain Class counts, so a type variable or a parameterized type such
                    // as Foo<Bar> is skipped and the presenter type must be named directly.
                    if (arg instanceof Class && Presenter.class.isAssignableFrom((Class<?>) arg)) {
                        try {
                            // Needs an accessible no-argument constructor; any failure returns
                            // null at once without trying later arguments or superclasses.
                            return (P) ((Class<?>) arg).newInstance();
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
            }
            cls = cls.getSuperclass();
        }
        return null;
    }
}
