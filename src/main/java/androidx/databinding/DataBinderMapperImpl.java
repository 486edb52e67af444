/*
 * Registers the app's generated mapper, so data-binding lookups made through DataBindingUtil reach
 * the app's layouts.
 */
package androidx.databinding;

/**
 * The data-binding compiler's per-app mapper, which DataBindingUtil creates by this name: it hands
 * on to the app's own mapper (and, through it, to the base adapters' one).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.calvovik.android.DataBinderMapperImpl());
    }
}
