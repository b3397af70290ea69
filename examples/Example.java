/*
 * Runs five collectors over the same arguments, and each one yields a stream that
 * Collectors.toList gathers so that its contents can be printed.
 */
import com.github.norlavel.lazycollectors.LazyCollectors;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Collects the command-line arguments with each collector and prints each result as a list.
 */
public final class Example {

    public static void main(final String[] args) {
        // Each line builds a fresh stream from args because a Java stream can be consumed only
        // once.
        System.out.println("repeater(2):     " + Arrays.stream(args)
                .collect(LazyCollectors.repeater(2)).collect(Collectors.toList()));
        System.out.println("fixedBuffer(2):  " + Arrays.stream(args)
                .collect(LazyCollectors.fixedBuffer(2)).collect(Collectors.toList()));
        System.out.println("dynamicBuffer(): " + Arrays.stream(args)
                .collect(LazyCollectors.dynamicBuffer()).collect(Collectors.toList()));
        // The lambda's parameter types are written out so the element type given to doubles is
        // fixed as String.
        System.out.println("doubles(+):      " + Arrays.stream(args)
                .collect(LazyCollectors.doubles((String first, String second) -> first + second))
                .collect(Collectors.toList()));
        System.out.println("sampling(1, 2):  " + Arrays.stream(args)
                .collect(LazyCollectors.sampling(1, 2)).collect(Collectors.toList()));
    }
}
