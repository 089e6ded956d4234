package res;

import com.gardetor.R;

/** The view ids of RowCounterWidget's layout, row_counter_widget.xml. */
public final class WidgetIds {
    public static final int premium_content = R.id.premium_content;
    public static final int not_premium_content = R.id.not_premium_content;
    public static final int not_premium_text = R.id.not_premium_text;
    public static final int sync_button = R.id.sync_button;
    public static final int sync_error_text = R.id.sync_error_text;
    public static final int project_name = R.id.project_name;
    public static final int counter_panel = R.id.counter_panel;
    public static final int decrement_button = R.id.decrement_button;
    public static final int counter_value = R.id.counter_value;
    public static final int increment_button = R.id.increment_button;
    public static final int comment_text = R.id.comment_text;
    public static final int sub_counters = R.id.sub_counters;
    public static final int sub_counter_row_0 = R.id.sub_counter_row_0;
    public static final int sub_counter_row_1 = R.id.sub_counter_row_1;
    public static final int sub_counter_row_2 = R.id.sub_counter_row_2;
    public static final int sub_counter_dot_0 = R.id.sub_counter_dot_0;
    public static final int sub_counter_dot_1 = R.id.sub_counter_dot_1;
    public static final int sub_counter_dot_2 = R.id.sub_counter_dot_2;
    public static final int sub_counter_value_0 = R.id.sub_counter_value_0;
    public static final int sub_counter_value_1 = R.id.sub_counter_value_1;
    public static final int sub_counter_value_2 = R.id.sub_counter_value_2;
    public static final int sub_counter_name_0 = R.id.sub_counter_name_0;
    public static final int sub_counter_name_1 = R.id.sub_counter_name_1;
    public static final int sub_counter_name_2 = R.id.sub_counter_name_2;
}
