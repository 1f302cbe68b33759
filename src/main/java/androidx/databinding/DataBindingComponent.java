package androidx.databinding;

/**
 * What the data binding compiler generates for the app: the component type the bindings take.
 * All binding adapters the app uses are static, so it has no members.
 */
public interface DataBindingComponent {
}
