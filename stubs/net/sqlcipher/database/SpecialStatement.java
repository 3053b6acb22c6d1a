// A replacement for SQLCipher used here: it checks keys but does not encrypt pages.
package net.sqlcipher.database;

import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A statement this replacement answers itself instead of SQLite: a SELECT of one of its
 * functions, a PRAGMA cipher_*, or an ATTACH (whose key has to be checked). Arguments are single
 * values: literals, bare words, or ? bound from the caller's arguments.
 */
final class SpecialStatement {
    enum Kind { FUNCTION, PRAGMA, ATTACH }

    private static final Pattern CANDIDATE = Pattern.compile(
            "^\\s*(?:SELECT\\s+(?:load_extension|sqlcipher_export|sqlcipher_vle_pbkdf2|session_start|session_stop|session_diff|session_apply)\\s*\\("
                    + "|PRAGMA\\s+(?:\\S+\\s*\\.\\s*)?cipher_|ATTACH\\b)",
            Pattern.CASE_INSENSITIVE);

    final Kind kind;
    final String name;
    /** The schema of a PRAGMA, or null. */
    final String schema;
    /** FUNCTION: its arguments; PRAGMA: the value set, if any; ATTACH: file, alias and key. */
    final List<Object> args = new ArrayList<>();
    /** ATTACH only: whether a KEY clause was given. */
    final boolean keyed;

    private SpecialStatement(Kind kind, String name, String schema, boolean keyed) {
        this.kind = kind;
        this.name = name;
        this.schema = schema;
        this.keyed = keyed;
    }

    /**
     * Null when SQLite should run the statement. Throws on a statement of these kinds that this
     * replacement cannot read, without echoing it (it may hold a key).
     */
    static SpecialStatement parse(String sql, Object[] bindArgs) {
        if (sql == null || !CANDIDATE.matcher(sql).find()) {
            return null;
        }
        List<Token> t = tokens(sql);
        SpecialStatement statement = t == null ? null : build(t, bindArgs == null ? new Object[0] : bindArgs);
        if (statement == null) {
            throw new SQLiteException(String.format("near \"%s\": syntax error", sql.trim().split("\\s+")[0]));
        }
        return statement;
    }

    private static SpecialStatement build(List<Token> t, Object[] bindArgs) {
        int[] next = { 0 };
        String first = t.get(0).text.toUpperCase(Locale.ROOT);
        int n = t.size();
        if (first.equals("SELECT")) {
            if (n < 4 || t.get(2).kind != '(' || t.get(n - 1).kind != ')') {
                return null;
            }
            SpecialStatement s = new SpecialStatement(Kind.FUNCTION, t.get(1).text.toLowerCase(Locale.ROOT), null, false);
            for (int i = 3; i < n - 1; i += 2) {
                if (!isValue(t.get(i)) || (i + 1 < n - 1 && t.get(i + 1).kind != ',')) {
                    return null;
                }
                s.args.add(value(t.get(i), bindArgs, next));
            }
            return s;
        }
        if (first.equals("PRAGMA")) {
            int i = 1;
            String schema = null;
            if (n > 3 && t.get(2).kind == '.') {
                schema = String.valueOf(t.get(1).value);
                i = 3;
            }
            SpecialStatement s = new SpecialStatement(Kind.PRAGMA, t.get(i).text.toLowerCase(Locale.ROOT), schema, false);
            if (n == i + 3 && t.get(i + 1).kind == '=' && isValue(t.get(i + 2))) {
                s.args.add(value(t.get(i + 2), bindArgs, next));
            } else if (n == i + 4 && t.get(i + 1).kind == '(' && isValue(t.get(i + 2)) && t.get(i + 3).kind == ')') {
                s.args.add(value(t.get(i + 2), bindArgs, next));
            } else if (n != i + 1) {
                return null;
            }
            return s;
        }
        // ATTACH [DATABASE] file AS alias [KEY key]
        int i = 1;
        if (i < n && t.get(i).kind == 'w' && t.get(i).text.equalsIgnoreCase("DATABASE")) {
            i++;
        }
        if (n != i + 3 && n != i + 5) {
            return null;
        }
        boolean keyed = n == i + 5;
        if (!isValue(t.get(i)) || !isWord(t.get(i + 1), "AS") || !isValue(t.get(i + 2))
                || (keyed && (!isWord(t.get(i + 3), "KEY") || !isValue(t.get(i + 4))))) {
            return null;
        }
        SpecialStatement s = new SpecialStatement(Kind.ATTACH, "attach", null, keyed);
        s.args.add(value(t.get(i), bindArgs, next));
        s.args.add(value(t.get(i + 2), bindArgs, next));
        if (keyed) {
            s.args.add(value(t.get(i + 4), bindArgs, next));
        }
        return s;
    }

    private static boolean isWord(Token token, String word) {
        return token.kind == 'w' && token.text.equalsIgnoreCase(word);
    }

    private static boolean isValue(Token token) {
        return "w'\"bn?".indexOf(token.kind) >= 0;
    }

    private static Object value(Token token, Object[] bindArgs, int[] next) {
        if (token.kind == '?') {
            // A bare ? takes the next slot from a counter that only bare ? tokens advance, so "?2,
            // ?" binds the second value to bindArgs[0]. SQLite would give that bare ? the number
            // one past the largest used so far, which is 3.
            int index = token.text.length() > 1 ? Integer.parseInt(token.text.substring(1)) - 1 : next[0]++;
            if (index < 0 || index >= bindArgs.length) {
                throw new SQLiteException("bind or column index out of range");
            }
            return bindArgs[index];
        }
        if (token.kind == 'w' && token.text.equalsIgnoreCase("NULL")) {
            return null;
        }
        return token.value;
    }

    private static final class Token {
        final char kind;
        final String text;
        final Object value;

        Token(char kind, String text, Object value) {
            this.kind = kind;
            this.text = text;
            this.value = value;
        }
    }

    /**
     * Kinds: w word, ' and " quoted text, b blob literal, n number, ? parameter, and the
     * punctuation ( ) , . = themselves. Null for anything else.
     */
    private static List<Token> tokens(String sql) {
        List<Token> list = new ArrayList<>();
        int i = 0;
        int n = sql.length();
        // The tokenizer reads only the forms listed above. SQL comments and named parameters such
        // as :name, @name or $name, which SQLite accepts, make it return null, so parse throws a
        // syntax error for them.
        while (i < n) {
            char c = sql.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'' || c == '"') {
                StringBuilder text = new StringBuilder();
                while (true) {
                    if (j >= n) {
                        return null;
                    }
                    char d = sql.charAt(j++);
                    if (d == c) {
                        if (j < n && sql.charAt(j) == c) {
                            j++;
                        } else {
                            break;
                        }
                    }
                    text.append(d);
                }
                list.add(new Token(c, text.toString(), text.toString()));
            } else if ((c == 'x' || c == 'X') && j < n && sql.charAt(j) == '\'') {
                int end = sql.indexOf('\'', j + 1);
                if (end < 0 || !sql.substring(j + 1, end).matches("(?:[0-9a-fA-F]{2})*")) {
                    return null;
                }
                list.add(new Token('b', sql.substring(i, end + 1), KeyCheck.hex(sql.substring(j + 1, end))));
                j = end + 1;
            } else if (c == '?') {
                while (j < n && Character.isDigit(sql.charAt(j))) {
                    j++;
                }
                list.add(new Token('?', sql.substring(i, j), null));
            } else if (Character.isDigit(c) || (c == '-' && j < n && Character.isDigit(sql.charAt(j)))) {
                while (j < n && (Character.isDigit(sql.charAt(j)) || sql.charAt(j) == '.')) {
                    j++;
                }
                String text = sql.substring(i, j);
                try {
                    list.add(new Token('n', text, text.contains(".") ? (Object) Double.valueOf(text) : (Object) Long.valueOf(text)));
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (Character.isLetter(c) || c == '_') {
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_' || sql.charAt(j) == '$')) {
                    j++;
                }
                list.add(new Token('w', sql.substring(i, j), sql.substring(i, j)));
            } else if ("(),.=".indexOf(c) >= 0) {
                list.add(new Token(c, String.valueOf(c), null));
            } else if (c == ';' && sql.substring(j).trim().replace(";", "").isEmpty()) {
                break;
            } else {
                return null;
            }
            i = j;
        }
        return list.isEmpty() ? null : list;
    }
}
