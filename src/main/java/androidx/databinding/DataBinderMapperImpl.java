/*
 * Merges binding mappers for DataBindingUtil; the constructor adds the app's own mapper, which
 * answers every lookup.
 */
package androidx.databinding;

/**
 * What the data binding compiler generates for the app: the mapper DataBindingUtil instantiates,
 * here holding only the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.dornevik.handreader.DataBinderMapperImpl());
    }
}
