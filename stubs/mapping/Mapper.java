// Stand-in for androidx.arch.core.util.Function, implemented by two CameraX-internal dispatcher cases.
package mapping;

public interface Mapper {
    Object apply(Object input);
}
