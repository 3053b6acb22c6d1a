package net.zetetic.strip.helpers;

import java.lang.reflect.Array;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.zetetic.strip.core.Predicate;
import net.zetetic.strip.core.generic.Action;
import net.zetetic.strip.core.generic.BiConsumer;

/**
 * Shares its simple name with java.util.Collections, so code that needs both must fully qualify
 * one, as DateFormatter does.
 */
public class Collections {
    /**
     * A single-method function from T to K, used both as a mapper and, with Boolean, as a filter
     * test.
     */
    public interface Transformable<T,K>{ K transform(T value); }

    /**
     * Return boolean in representing if any of the passed in objects in list pass the predicate provided.
     *
     * @param list - Collection of objects to execute against the predicate
     * @param predicate - Predicate which passes the object in the list and returns a boolean
     * @param <T> - Object of type T
     * @return - Boolean representing whether at least one of the contains in the list pass the predicate check
     */
    public static <T> boolean any(List<T> list, Predicate<T> predicate) {
        // Stops at the first match, so later items are never tested; an empty list gives false.
        for(T item : list) {
            if(predicate.test(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return boolean in representing if any of the passed in objects in list pass the predicate provided.
     *
     * @param list - Collection of objects to execute against the predicate
     * @param predicate - Predicate which passes the object in the list and returns a boolean
     * @param <T> - Object of type T
     * @return - Boolean representing whether at least one of the contains in the list pass the predicate check
     */
    public static <T> boolean any(T[] list, Predicate<T> predicate) {
        boolean result = false;
        for(T item : list) {
            if(predicate.test(item)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Concatenate/combine a variable number of arrays' values into one single array
     * retains the order of values provided
     *
     * @param input_arrays - Variable parameter, allows any number of arrays to be concatenated
     * @param <T> - Value type
     * @return A single array with all elements of the specified input arrays
     */
    @SafeVarargs
    public static <T> T[] concat(T[]... input_arrays) {
        // A null varargs array returns null, and null arrays inside it are skipped.
        if (input_arrays == null) { return null; }
        int total_length = 0;
        Class<?> component_type = null;
        for(T[] array : input_arrays) {
            if (array != null){
                total_length += array.length;
                // The result takes the runtime component type of the first non-null array, so at
                // least one array must be non-null. Later arrays must hold elements assignable to
                // that type, or arraycopy throws ArrayStoreException.
                if (component_type == null) {
                    component_type = array.getClass().getComponentType();
                }
            }
        }
        final T[] result = (T[]) Array.newInstance(component_type, total_length);
        // Example: ["a"], null, ["b","c"] gives a length of 3 and the result ["a","b","c"].
        int offset = 0;
        for (T[] array : input_arrays) {
            if (array == null) { continue; }
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Create a difference list of list1 and list2 where return elements in list1 are not contained in list2
     *
     * @param list1 - First list
     * @param list2 - Second list to subtract/diff against
     * @param <T> - Value type
     * @return List of Ts not contained in list2
     */
    public static <T> List<T> except(List<T> list1, List<T> list2){
        // contains uses equals and scans list2 once for each item of list1. The order of list1 is
        // kept, and so are its duplicates.
        return filter(list1, obj -> list2.contains(obj) == false);
    }

    /**
     * Filter a List of T against a Transformable of type T,Boolean returning the values that are True
     *
     * @param input - Array of values
     * @param transformer - Transformable type which is applied to value of T - if true then filter will return value of type T
     * @param <T> - Value type
     * @return List of type T
     */
    public static <T> List<T> filter(T[]input, Transformable<T,Boolean> transformer){
        final List<T> result = new ArrayList<>();
        Collections.map(input, new Action<T>() {
            @Override
            public void invoke(T item) {
                // The Boolean is unboxed, so the transformer must not return null.
                if(transformer.transform(item)) {
                    result.add(item);
                }
            }
        });
        return result;
    }

    /**
     * Filter a List of T against a Transformable of type T,Boolean returning the values that are True
     *
     * @param input - List of values
     * @param transformer - Transformable type which is applied to value of T - if true then filter will return value of type T
     * @param <T> - Value type
     * @return List of type T
     */
    public static <T> List<T> filter(List<T>input, Transformable<T,Boolean> transformer){
        final List<T> result = new ArrayList<>();
        Collections.map(input, new Action<T>() {
            @Override
            public void invoke(T item) {
                // The order of the input is kept; the transformer must not return null, because
                // its result is unboxed.
                if(transformer.transform(item)) {
                    result.add(item);
                }
            }
        });
        return result;
    }

    /**
     * Maps/executes an action against each element in_list. Index is not tracked.
     *
     * @param in_list - List or array of elements to map/invoke an Action against
     * @param action - Action to be invoked for each element in_list
     * @param <T> - Value type
     */
    public static <T> void map(T[] in_list, Action<T> action){
        // Runs the action only for its side effects; nothing is collected or returned.
        for(T x: in_list){
            action.invoke(x);
        }
    }

    /**
     * Maps/executes an action against each element in_list. Index is not tracked.
     *
     * @param in_list - List or array of elements to map/invoke an Action against
     * @param action - Action to be invoked for each element in_list
     * @param <T> - Value type
     */
    public static <T> void map(List<T> in_list, Action<T> action){
        for(T x : in_list) {
            action.invoke(x);
        }
    }

    /**
     * Maps/executes an action against each element in_list. Index is tracked and provided to the action.
     *
     * @param in_list - List or array of elements to map/invoke an Action against
     * @param consumer - BiConsumer to be invoked for each element in_list
     * @param <T> - Value type
     */
    public static <T> void mapWithIndex(List<T> in_list, BiConsumer<T,Integer> consumer){
        // Each element is fetched by index with get, so on a linked list every step walks from the
        // head.
        for(int index=0; index<in_list.size(); index++){
            consumer.accept(in_list.get(index), index);
        }
    }

    /**
     * Returns a new array with item placed before all elements of in_array.
     */
    public static String[] prependItemInArray(String item, String[] in_array) {
        // in_array must be non-null, and its null elements are kept. Example: "x" with ["a","b"]
        // gives ["x","a","b"].
        String[] result = new String[in_array.length + 1];
        result[0] = item;
        for(int i=1; i<result.length; i++){
            result[i] = in_array[i-1];
        }
        return result;
    }

    /**
     * Returns a new array with the non-null items followed by the non-null elements of in_array.
     */
    public static String[] prependItemsInArray(String[] in_array, String... items) {
        // Null items are dropped from both inputs, and either input may be null. Example: in_array
        // ["a", null] with items "x", null gives ["x","a"].
        List<String> resultList = new ArrayList<>();
        if(items != null) {
            for(String item : items) {
                if(item != null) {
                    resultList.add(item);
                }
            }
        }
        if(in_array != null) {
            for(String item : in_array) {
                if(item != null) {
                    resultList.add(item);
                }
            }
        }
        return resultList.toArray(new String[0]);
    }

    /**
     * Executes a transformable T,K against in_list. Element values from the original list are mapped so that k=transformable(T.T.transform) and applied sequentially to a new List of type K. Returns the new reduced list.
     *
     * @param in_list - List of values of type T
     * @param transformable - Transformable<T,K> to apply to in_list to reduce into list of type K
     * @param <T> - Input list element type
     * @param <K> - Return list element type
     * @return List of type K created from the in_list
     */
    public static <T,K> List<K> reduce(List<T> in_list, Transformable<T,K> transformable){
        List<K> result = new ArrayList<>();
        // A null list returns an empty list rather than null, with one output per input item.
        if(in_list == null){ return result; }
        for(T item : in_list) {
            result.add(transformable.transform(item));
        }
        return result;
    }

    /**
     * Replicate/clone item for times number of times. Result array T[] is constructed and returned.
     *
     * @param item - Value to replicate/copy
     * @param times - Times to replicate/copy value of type T
     * @param <T> Element item type
     * @return Array of type T where each element e=item
     */
    public static <T> T[] replicate(T item, int times) {
        // The runtime type is Object[] whatever T is, so the result must not be assigned to a
        // concretely typed array variable. Every slot holds the same item reference; nothing is
        // cloned.
        final T[] result = (T[])new Object[times];
        Arrays.fill(result,item);
        return result;
    }

    /**
     * Returns a list of the values produced by keySelector for each element of in_list.
     */
    public static <T,K>List<K> select(T[] in_list, Transformable<T,K>keySelector){
            return select(Arrays.asList(in_list), keySelector);
    }
    /**
     * Returns a list of the values produced by keySelector for each element of in_list.
     */
    public static <T,K>List<K> select(List<T> in_list, Transformable<T,K>keySelector){
        final List<K> result = new ArrayList<>();
        map(in_list, new Action<T>() {
            @Override
            public void invoke(T item) {
                result.add(keySelector.transform(item));
            }
        });
        return result;
    }

    /**
     * Shuffles the array in place using a SecureRandom.
     */
    public static <T>void shuffle(T[] array){
        // Fisher-Yates shuffle from the end. nextInt(i + 1) includes i itself, so an element may
        // stay where it is, as an unbiased shuffle requires. Arrays of length 0 or 1 are left
        // unchanged.
        Random rnd = new SecureRandom();
        for (int i = array.length - 1; i > 0; i--)
        {
            int index = rnd.nextInt(i + 1);
            // Simple swap
            T a = array[index];
            array[index] = array[i];
            array[i] = a;
        }
    }

    /**
     * Returns the first element of array matching the predicate, or null if none matches.
     */
    public static <T>T singleOrDefault(T[] array, Predicate<T>predicate){
        return singleOrDefault(Arrays.asList(array), predicate);
    }

    /**
     * Returns the first element of collection matching the predicate, or null if none matches.
     */
    public static <T>T singleOrDefault(List<T> collection, Predicate<T>predicate){
        // Returns the first match without looking for a second one. No match and a matching null
        // element both return null.
        T ret_value = null;
        for(T item : collection){
            if(predicate.test(item)){
                ret_value = item;
                break;
            }
        }
        return ret_value;
    }

}
