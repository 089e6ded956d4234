package res;

import com.gardetor.R;

/** The layouts of RowCounterWidget. */
public final class WidgetLayouts {
    public static final int row_counter_widget = R.layout.row_counter_widget;
}
