/*
 * Converts between a 32-byte key and 20 words from the Diceware list, in both directions. getWords
 * splits the key into four 8-byte little-endian unsigned integers and writes each in base 7776 as
 * five digits, least significant first, with each digit indexing a word. getKey looks the words up
 * again, rebuilds each integer with fromBase and writes it back little-endian. validateGroup
 * checks that five words encode a value that fits in 64 bits, and getKey runs it on every group
 * before decoding. Failures come back as WordListError values inside an Either instead of being
 * thrown.
 */
package net.zetetic.strip.models;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zetetic.strip.core.Either;

public class WordList {

    public static final int WordsPerGroup = 5;
    public static final int WordGroups = 4;
    /**
     * Since 7776^5 exceeds 2^64, five base-7776 digits cover any 64-bit group.
     */
    private final long radix = 7776L;

    /**
     * Reads source as digits, least significant first, so {3, 1} in base 7776 gives 3 + 1*7776 =
     * 7779.
     */
    private BigInteger fromBase(long[] source, long base) {
        BigInteger result = BigInteger.valueOf(0);
        for (int i = 0; i < source.length; i++) {
            result = result.add(BigInteger.valueOf(base).pow(i).multiply(BigInteger.valueOf(source[i])));
        }
        return result;
    }

    private BigInteger[] repeat(BigInteger val, int reps) {
        final BigInteger[] ret = new BigInteger[reps];
        Arrays.fill(ret, val);
        return ret;
    }

    private void reverse(byte[] array) {
        if(array == null) {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    /**
     * Emits digits least significant first, so 7779 gives [3, 1], then pads with zeros to five
     * digits. Zero itself produces no digits and becomes five zeros.
     */
    private List<BigInteger> toBase(BigInteger source, long base) {
        BigInteger number = source;
        List<BigInteger> result = new ArrayList<>();
        while(!number.equals(BigInteger.ZERO)) {
            BigInteger remainder = number.mod(BigInteger.valueOf(base));
            result.add(remainder);
            number = number.divide(BigInteger.valueOf(base));
        }
        // Pad with zero digits so that every group yields a full set of words
        if(result.size() != WordsPerGroup) {
            result.addAll(Arrays.asList(repeat(BigInteger.ZERO, WordsPerGroup - result.size())));
        }
        return result;
    }

    protected <T> Either<WordListError, T> error(WordListError errorValue) {
        return Either.error(errorValue);
    }

    protected <T> Either<WordListError, T> result(T resultValue) {
        return Either.value(resultValue);
    }

    public Either<WordListError, String[]> getWords(byte[] source) {

        if(source == null) {
            return error(WordListError.NullByteArray);
        }

        if(source.length != 32) {
            return error(WordListError.InvalidByteArrayLength);
        }

        BigInteger[] integerGroups = new BigInteger[WordGroups];
        List<BigInteger> indices = new ArrayList<>();
        List<String> words = new ArrayList<>();
        try {
            for (int i = 0; i < WordGroups; i++) {
                // Taking each 8-byte slice in reverse reads it little-endian, and signum 1 makes
                // the value unsigned, from 0 to 2^64-1.
                byte[] bytes = new byte[]{
                        source[(i * 8) + 7],
                        source[(i * 8) + 6],
                        source[(i * 8) + 5],
                        source[(i * 8) + 4],
                        source[(i * 8) + 3],
                        source[(i * 8) + 2],
                        source[(i * 8) + 1],
                        source[(i * 8) + 0]
                };
                BigInteger integer = new BigInteger(1, bytes);
                integerGroups[i] = integer;
            }

            indices.addAll(toBase(integerGroups[0], radix));
            indices.addAll(toBase(integerGroups[1], radix));
            indices.addAll(toBase(integerGroups[2], radix));
            indices.addAll(toBase(integerGroups[3], radix));

            if (indices.size() != WordsPerGroup * WordGroups) {
                return error(WordListError.InvalidSourceMaterial);
            }

            List<String> dict = Diceware.WORDS;
            for (BigInteger index : indices) {
                // An index outside the list throws, and the catch below turns that into
                // InvalidSourceMaterial.
                String word = dict.get(index.intValue());
                words.add(word);
            }
        } catch (Exception e) {
            return error(WordListError.InvalidSourceMaterial);
        }

        return result(words.toArray(new String[words.size()]));
    }

    public Either<WordListError, byte[]> getKey(String[] source) {

        if(source == null) {
            return error(WordListError.InvalidSourceMaterial);
        }

        if(source.length != WordsPerGroup * WordGroups) {
            return error(WordListError.InvalidSourceMaterial);
        }

        long[] indices = new long[source.length];
        List<String> dict = Diceware.WORDS;

        for (int g = 0; g < WordGroups; g++) {
            Either<WordListError, Boolean> result = validateGroup(new String[]{source[g*WordsPerGroup], source[g*WordsPerGroup+1],
                    source[g*WordsPerGroup+2], source[g*WordsPerGroup+3], source[g*WordsPerGroup+4]});
            if (result.errorExists()) {
                return error(result.getError());
            }
        }

        for (int i = 0; i < source.length; i++) {
            String val = source[i];
            // An unknown word would give -1 here, but validateGroup has already rejected it,
            // because -1 fails its first check.
            indices[i] = dict.indexOf(val);
        }
        ByteBuffer keyBuffer = ByteBuffer.allocate(32);
        for(int g = 0; g < WordGroups; g++) {

            long[] values = new long[] {indices[(g * WordsPerGroup)],
                    indices[(g * WordsPerGroup) + 1],
                    indices[(g * WordsPerGroup) + 2],
                    indices[(g * WordsPerGroup) + 3],
                    indices[(g * WordsPerGroup) + 4] };
            BigInteger groupKey = fromBase(values, radix);
            // toByteArray is big-endian and minimal. Shorter results are left-padded with zeros to
            // 8 bytes, so 1 becomes seven zero bytes and then 01, while values of 2^63 or more
            // carry a leading zero sign byte and have 9 bytes.
            byte[] bytes = groupKey.toByteArray();
            if(bytes.length < 8) {
                ByteBuffer resultBuffer = ByteBuffer.allocate(8);
                resultBuffer.position(8 - bytes.length);
                for(byte b : bytes) {
                    resultBuffer.put(b);
                }
                bytes = resultBuffer.array();
            }
            // Reversing makes the bytes little-endian to match getWords. For a 9-byte array the
            // sign byte moves to the end, so copying the first 8 drops it.
            reverse(bytes);
            System.arraycopy(bytes,0, keyBuffer.array(),g*8,8);
        }
        return result(keyBuffer.array());
    }

    /**
     * Sums index*7776^i over the five words and fails with InvalidGroup as soon as the total could
     * exceed maxval, which is 2^64-1.
     */
    public Either<WordListError, Boolean> validateGroup(String[] wordGroup) {
        BigInteger groupIndex = BigInteger.valueOf(0);
        BigInteger maxval = new BigInteger(1, new byte[]{
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF });

        if(wordGroup == null) {
            return error(WordListError.InvalidSourceMaterial);
        }

        if(wordGroup.length != WordsPerGroup) {
            return error(WordListError.InvalidSourceMaterial);
        }

        List<String> dict = Diceware.WORDS;
        try {
            // Reject groups whose combined value would not fit into an unsigned 64-bit integer
            for (int i = 0; i < wordGroup.length; i++) {
                String word = wordGroup[i];
                BigInteger index = BigInteger.valueOf(dict.indexOf(word));
                BigInteger power = BigInteger.valueOf(radix).pow(i);

                // Integer division makes maxval/index fall below power exactly when index*power
                // exceeds maxval. For the fifth word the power is 7776^4, so any index above 5045
                // fails here, and so does -1.
                if (!index.equals(BigInteger.ZERO) && maxval.divide(index).compareTo(power) < 0) {
                    return error(WordListError.InvalidGroup);
                }

                BigInteger val = power.multiply(index);
                // Rejects the group when adding this term would push the running total past
                // maxval.
                if (maxval.subtract(val).compareTo(groupIndex) < 0) {
                    return error(WordListError.InvalidGroup);
                }
                groupIndex = groupIndex.add(val);
            }
        } catch (Exception ex) {
            return error(WordListError.InvalidGroup);
        }
        return result(true);
    }
}
