/*
 * A spinner that starts with nothing selected and shows its prompt in that state. setAdapter wraps
 * the given adapter in a dynamic proxy and then uses reflection to set AdapterView's selected and
 * next-selected positions to -1. The proxy forwards every adapter call except getView with a
 * negative position, for which it builds a one-line TextView holding the spinner's prompt.
 */
package ir.sybevio.inside.sharedlibs.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NoDefaultSpinner extends AppCompatSpinner {

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void setAdapter(SpinnerAdapter orig) {
        // The proxy is installed first, and the positions are set to -1 afterwards, so they
        // replace whatever selection the base class chose while installing the adapter.
        super.setAdapter(newProxy(orig));

        // Kill selection
        try {
            // Calls non-public AdapterView methods by reflection; both the next and the current
            // selected position are set, so the -1 is not replaced by a pending selection.
            Method method = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
            method.setAccessible(true);
            method.invoke(this, -1);

            method = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
            method.setAccessible(true);
            method.invoke(this, -1);
        } catch (Exception e) {
            // Any reflection failure, such as a method not being found, becomes an unchecked
            // exception and setAdapter fails.
            throw new RuntimeException(e);
        }
    }

    protected SpinnerAdapter newProxy(SpinnerAdapter adapter) {
        // The proxy implements only SpinnerAdapter and uses the wrapped adapter's class loader; a
        // null adapter throws NullPointerException here.
        return (SpinnerAdapter) Proxy.newProxyInstance(adapter.getClass().getClassLoader(),
                new Class[]{SpinnerAdapter.class}, new SpinnerAdapterProxy(adapter));
    }

    protected class SpinnerAdapterProxy implements InvocationHandler {
        protected SpinnerAdapter adapter;
        protected Method getView;

        protected SpinnerAdapterProxy(SpinnerAdapter adapter) {
            this.adapter = adapter;

            try {
                // Resolved once, so invoke can compare each incoming Method against it with
                // equals.
                this.getView = SpinnerAdapter.class.getMethod(
                        "getView", int.class, View.class, ViewGroup.class);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            try {
                // Only getView with a negative position is diverted: getView(-1, ...) returns the
                // prompt view, while getView(2, ...) and every other method, getDropDownView
                // included, go to the wrapped adapter.
                return m.equals(getView) && (Integer) (args[0]) < 0 ? getView((Integer) (args[0]), (View) args[1], (ViewGroup) args[2]) : m.invoke(adapter, args);
            } catch (InvocationTargetException e) {
                // Unwraps reflection's wrapper so callers see the adapter's own exception.
                throw e.getTargetException();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        protected View getView(int position, View convertView, ViewGroup parent) throws IllegalAccessException {
            if (position < 0) {
                // getContext and getPrompt come from the enclosing spinner; a new view is inflated
                // each time and convertView is ignored for this case.
                final TextView v = (TextView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        android.R.layout.simple_spinner_item, parent, false);
                v.setText(getPrompt());
                return v;
            }

            return adapter.getView(position, convertView, parent);
        }
    }
}
