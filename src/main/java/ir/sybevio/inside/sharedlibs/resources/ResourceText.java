/*
 * Reads a text resource named by base and filename, decrypts it with the key when one is set, and
 * keeps the result in the text cache that AppBase returns. It can also expand a small template
 * language. First, {@name} placeholders are replaced, with '+' joins, counters and '>' function
 * chains from TextFunctions. Then {@statement:...} directives run: insert, set, unset, put and
 * if/ifnot/endif. An insert builds another resource through getAnotherResource and runs the same
 * replace-then-statements pass on it with the current VarList, so templates nest. omitNewLine,
 * decrypt and cacheEnabled must be set before reading, since they shape both the text and its
 * cache key.
 */
package ir.sybevio.inside.sharedlibs.resources;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.connect.EncImp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceText extends IResource {

    private static final String TAG = "ResourceText";

    private static final String SPECIAL_VAR_START = "@_";
    private static final String VAR_START = "@";

    private static final String LINE_SEPARATOR = "\n";
    private static final String CONCAT_CHAR = "+";
    /**
     * '+' is a regex metacharacter, so String.split needs the escaped form.
     */
    private static final String CONCAT_CHAR_REGEX = "\\+";

    private static final String STATEMENT_INSERT = "insert";
    private static final String STATEMENT_SET = "set";
    private static final String STATEMENT_UNSET = "unset";
    private static final String STATEMENT_IF_NOT = "ifnot";
    private static final String STATEMENT_IF = "if";
    private static final String STATEMENT_END_IF = "endif";
    private static final String STATEMENT_PUT = "put";

    private static final Pattern STATEMENT_PATTERN = Pattern.compile("\\{@(" + STATEMENT_INSERT + "|" + STATEMENT_SET + "|" + STATEMENT_UNSET + "|" + STATEMENT_IF + "|" + STATEMENT_IF_NOT + "|" + STATEMENT_END_IF + "|" + STATEMENT_PUT + ")\\s*:([^}]*)\\}");

    private static final Pattern REPLACEMENT_PATTERN = Pattern.compile("\\s*(" + VAR_START + "[a-zA-Z0-9_]*)\\s*=\\s*(.*)\\s*");
    /**
     * Matches 'from..to', for example '1..3'. Either digit run may be empty, in which case
     * Integer.valueOf throws and parseVar drops the argument.
     */
    private static final Pattern RANGE_REPLACEMENT_PATTERN = Pattern.compile("(\\d*)\\.\\.(\\d*)");

    private static final Pattern REPLACE_FINDER_PATTERN = Pattern.compile("\\{(" + VAR_START + "[a-zA-Z0-9_+]*)(?:>([a-zA-Z0-9_, ]*))?\\}");

    private static final Pattern COUNTER_VAR = Pattern.compile("^" + SPECIAL_VAR_START + "COUNTER(?:_(\\d))?$");
    private static final Pattern COUNTER_LAST_VAR = Pattern.compile("^" + SPECIAL_VAR_START + "COUNTER(?:_(\\d))?_LAST$");

    /**
     * When true, lines are joined with no separator and reading switches to line mode. The flag is
     * part of the cache key and is copied to every inserted resource.
     */
    protected boolean omitNewLine = false;
    /**
     * Only picks the default for the no-argument getFileContent.
     */
    private boolean doProcess = false;

    public static final boolean DEBUG_FORCE_USE_ASSETS = false;

    /**
     * When false, the key is ignored on read. The flag is part of the cache key, so decrypted and
     * undecrypted text are cached apart.
     */
    private boolean decrypt = true;
    private boolean cacheEnabled = true;

    public ResourceText(String base, String filename, Context context) throws IOException {
        this(base, filename, null, context);
    }

    public ResourceText(String base, String filename, byte[] key, Context context) throws IOException {
        this(base, filename, key, context, false);
    }

    public ResourceText(String base, String filename, byte[] key, Context context, boolean doProcess) throws IOException {
        super(base, filename, key, context);

        this.doProcess = doProcess;
    }

    public String getFullFileName() {
        // Plain concatenation with no separator added, so base must end with one if the path needs
        // it.
        return base + filename;
    }

    public String getFileContent() throws IOException {
        return getFileContent(doProcess);
    }

    /**
     * When process is true, line breaks are dropped for good on this instance
     * and the text goes through replacement, then statements. If initializeVarList yields
     * variables, statements already run inside the replace step, and this pass sees only what is
     * left.
     */
    @Override
    protected String getFileContent(boolean process) throws IOException {
        if (process) {
            // Set before reading so the raw read, the cache key and every inserted resource, which
            // copies this flag, all use the joined-line form.
            setOmitNewLine(true);
        }

        // With the base class's empty initializeVarList, the replace step returns the raw text
        // untouched. Only the statement pass then runs, on a fresh list from initializeVarList, so
        // a subclass can seed variables for both steps.
        return process ? processInsert(getFileContentWithReplace(null, initializeVarList()), null) : getFileContentRaw();
    }

    /**
     * The cache is keyed by full file name and by the line-break and decryption settings, so text
     * read in one form is not returned in the other. An empty cached string counts as a miss. Null
     * results are never stored, and the stored text is the one returned.
     */
    public String getFileContentRaw() throws IOException {
        TextCache cache = null;
        // For example, a joined-line read with decryption on uses the full name followed by
        // ':true:true'.
        String cacheKey = fullFileName + ":" + omitNewLine + ":" + decrypt;

        if (cacheEnabled) {
            // The cache may be absent. In that case every read goes to the resource and nothing is
            // stored.
            cache = AppBase.getTextCache();

            if (cache != null) {
                String res = cache.get(cacheKey);

                if ($.notEmpty(res)) {
                    Log.v(TAG, "load file from cache : " + fullFileName);

                    return res;
                }
            }
        }

        Log.v(TAG, "load file : " + fullFileName);

        // A missing stream yields null in line mode but an empty string in block mode. Block mode
        // keeps the file's own line endings, including any '\r'.
        String res = omitNewLine ? readerText(true) : readerBinary();
        // Decryption runs on the whole text after reading, so in line mode the encrypted payload
        // has already lost its line breaks.
        if (key != null && $.notEmpty(res) && decrypt) {
            res = EncImp.decrypt(res, key);
        }

        if (cacheEnabled && cache != null && res != null) {
            cache.put(cacheKey, res);
        }

        return res;
    }

    /**
     * readLine strips '\n', '\r' and '\r\n'. With omitNewLine, every line ending is lost. Without
     * it, each becomes '\n', and one is added even after a last line that had none.
     */
    private String readerText(boolean omitNewLine) throws IOException {
        StringBuilder builder = new StringBuilder();

        InputStream stream = getInputStream();
        if (stream == null) {
            return null;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);

            if (!omitNewLine) {
                builder.append(LINE_SEPARATOR);
            }
        }

        stream.close();

        return builder.toString();
    }

    /**
     * Copies the whole UTF-8 text in 2048-char chunks, leaving line endings as stored.
     */
    private String readerBinary() throws IOException {
        InputStream stream = getInputStream();
        if (stream == null) {
            return "";
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

        // available() is only a byte-count hint used to presize the builder; zero falls back to
        // the default capacity.
        int bufferSize = stream.available();
        StringBuilder builder;

        if (bufferSize > 0) {
            builder = new StringBuilder(bufferSize);
        } else {
            builder = new StringBuilder();
        }

        int read;
        char[] buffer = new char[2 << 10];
        // read returns -1 at end of stream, which the '> 0' test also stops on.
        while ((read = reader.read(buffer)) > 0) {
            builder.append(buffer, 0, read);
        }

        stream.close();

        return builder.toString();
    }

    @Override
    public InputStream getInputStream() {
        return super.getInputStream();
    }

    /**
     * Merges oldVars first and replacements second, so a name present in both takes its value from
     * replacements. It then expands placeholders in this resource's raw text and runs the
     * statement pass on the result with the merged list.
     */
    private String getFileContentWithReplace(VarList replacements, VarList oldVars) throws IOException {
        final String rawContent = getFileContentRaw();
        if (rawContent == null) {
            return "";
        }

        // With no variables at all, the raw text comes back as read: no placeholder or statement
        // pass runs on it.
        if ((replacements == null || replacements.isEmpty()) && (oldVars == null || oldVars.isEmpty())) {
            return rawContent;
        }

        // A fresh list, so set and unset statements inside this resource change only this copy and
        // never reach the inserting resource's variables.
        VarList allReplacements = new VarList();

        if (oldVars != null) {
            allReplacements.putAll(oldVars);
        }
        if (replacements != null) {
            allReplacements.putAll(replacements);
        }

        Matcher matcher = REPLACE_FINDER_PATTERN.matcher(rawContent);
        StringBuffer result = new StringBuffer(rawContent.length());
        // One counter per digit 0 to 9, local to this call, so counts restart in each resource and
        // in each repetition of a ranged insert.
        int[] counters = new int[10];

        while (matcher.find()) {
            String key = matcher.group(1);

            if ($.notEmpty(key)) {
                // For {@row+i} with @i = 2, the key splits into '@row' and 'i'. Each part after
                // the first is looked up as '@' plus the part and appended, giving '@row2', which
                // is then resolved like any other name. A missing part adds nothing.
                if (key.contains(CONCAT_CHAR)) {
                    String[] foundKeys = key.split(CONCAT_CHAR_REGEX);
                    StringBuilder builder = new StringBuilder(key.length());
                    builder.append(foundKeys[0]);

                    for (int i = 1; i < foundKeys.length; i++) {
                        String value = allReplacements.get(VAR_START + foundKeys[i]);

                        if (value != null) {
                            builder.append(value);
                        }
                    }

                    key = builder.toString();
                }

                // An @_ name that matches neither counter form is printed as written, without
                // braces.
                if (key.startsWith(SPECIAL_VAR_START)) {
                    Matcher keyMatcher = COUNTER_VAR.matcher(key);
                    Matcher lastKeyMatcher = COUNTER_LAST_VAR.matcher(key);

                    if (keyMatcher.matches()) {
                        String theDigit = keyMatcher.group(1);
                        int counterIndex = 0;

                        if ($.notEmpty(theDigit)) {
                            counterIndex = Integer.valueOf(theDigit);
                        }

                        // Increment before printing: three {@_COUNTER} in a row give 1, 2 and 3,
                        // and a following {@_COUNTER_LAST} gives 3.
                        counters[counterIndex]++;
                        key = String.valueOf(counters[counterIndex]);
                    } else if (lastKeyMatcher.matches()) {
                        String theDigit = lastKeyMatcher.group(1);
                        int counterIndex = 0;

                        if ($.notEmpty(theDigit)) {
                            counterIndex = Integer.valueOf(theDigit);
                        }

                        key = String.valueOf(counters[counterIndex]);
                    }
                } else if (allReplacements.get(key) != null) {
                    key = allReplacements.get(key);

                    // check for functions
                    String groupFunctions = matcher.group(2);
                    if ($.notEmpty(groupFunctions)) {
                        // The list is split on commas only, so a space after a comma makes that
                        // name match no function. For example, {@name>upper,no_space} with @name =
                        // 'new york' gives 'NEWYORK'.
                        String[] funcs = groupFunctions.split(",");

                        key = TextFunctions.runFunctions(key, funcs);
                    }
                }

                // Unknown names and variables set to null (a reference to an unset variable) fall
                // through unchanged, so "{@foo}" becomes "@foo" with the braces dropped.
                // quoteReplacement keeps '$' and '\' in values literal.
                matcher.appendReplacement(result, Matcher.quoteReplacement(key));
            }
        }

        matcher.appendTail(result);

        // Statements run here with the merged list, so set, if and put in this resource see the
        // variables passed down by an insert.
        return processInsert(result.toString(), allReplacements);
    }

    @Deprecated
    protected String processInsert(String content) throws IOException {
        return processInsert(content, null);
    }

    /**
     * Scans statements left to right in one pass. Each match is replaced by its output, and
     * changes from set and unset affect only the statements after them. Text that an insert or put
     * brings in is not rescanned by this pass.
     */
    protected String processInsert(String content, VarList variables) throws IOException {
        long timeNow = System.currentTimeMillis();

        // find {@<function>:VARIABLE=VALUE:ANOTHER_VARIABLE=ANOTHER_VALUE:...:THIRD_VARIABLE=@parent_value}

        int contentSize = content.length();
        StringBuffer result = new StringBuffer(contentSize);
        StringBuffer skipped = new StringBuffer();

        Matcher matcher = STATEMENT_PATTERN.matcher(content);

        VarList vars;

        // A list passed in is changed in place by set and unset, so the caller sees those changes.
        if (variables == null) {
            vars = initializeVarList();
        } else {
            vars = variables;
        }

        // false while inside a failed if/ifnot section, until the next endif
        boolean isTrue = true;

        while (matcher.find()) {
            // Reset for each match, so only insert and put ever output text.
            String insertContent = "";

            String function = matcher.group(1);
            String insertMeta = matcher.group(2);

            if ($.notEmpty(function) && $.notEmpty(insertMeta)) {
                // The first colon field is the target (the file name for insert) and is never
                // parsed as a variable, so a set or if needs a leading field, as in {@set::@a=1}.
                // In {@insert:row.txt:@i=1..3:@lang=@@lang}, @i becomes a range and @lang takes
                // the current @lang. A later range replaces an earlier one.
                String[] args = insertMeta.split(":");

                VarList replacements = new VarList();
                VarRange varRange = null;

                if (args.length > 0) {
                    for (int i = 1; i < args.length; i++) {
                        Var var = parseVar(args[i]);

                        if (var != null) {
                            if (var instanceof VarRange) {
                                varRange = (VarRange) var;
                            } else {
                                // Only non-range values pass through here. Other values, including
                                // those starting with a single @, stay as literal text at this
                                // point.
                                resortValue(var, vars);
                                replacements.put(var);
                            }
                        }
                    }
                }

                // Appending to skipped discards the body of the failed section. The first endif ends
                // skipping, so if sections do not nest.
                if (!isTrue) {
                    if (STATEMENT_END_IF.equals(function)) {
                        isTrue = true;
                    }
                    matcher.appendReplacement(skipped, "");
                    continue;
                }

                // With a valid range, the target is loaded once per index from 'from' to 'to' with
                // the range name set to that index, and the copies are joined in order. For
                // @i=1..3, the body sees @i as 1, 2 and 3. If from is greater than to, the
                // do-while still runs once with from.
                if (STATEMENT_INSERT.equals(function)) {
                    boolean shouldAppend = varRange != null && varRange.isRange();
                    Integer listIndex = shouldAppend ? varRange.from : null;

                    StringBuffer theResult = null;

                    do {
                        if (shouldAppend) {
                            replacements.put(varRange, listIndex);
                        }

                        try {
                            // Any exception is printed and this copy contributes empty text.
                            insertContent = this.getAnotherResource(args[0]).getFileContentWithReplace(replacements, vars);
                        } catch (Exception e) {
                            e.printStackTrace();
                            insertContent = "";
                        }

                        if (shouldAppend) {
                            if (theResult == null) {
                                // Capacity is guessed from the first copy times the count, at least one.
                                int capacity = insertContent.length() * Math.max(varRange.to - varRange.from + 1, 1);
                                theResult = new StringBuffer(capacity);
                            }

                            theResult.append(insertContent);
                            listIndex++;
                        }
                    } while (shouldAppend && listIndex <= varRange.to);

                    if (theResult != null) {
                        insertContent = theResult.toString();
                    }
                } else if (STATEMENT_SET.equals(function)) {
                    // A value starting with a single @ is read as a variable name here:
                    // {@set::@b=@a} copies @a's current value into @b, or null if @a is unset.
                    vars.putAll(replacements, vars);
                } else if (STATEMENT_UNSET.equals(function)) {
                    // Only the names matter, but the pattern still needs '=', so write
                    // {@unset::@a=}.
                    for (String key : replacements.keySet()) {
                        vars.remove(key);
                    }
                } else if (STATEMENT_PUT.equals(function)) {
                    // Outputs the first listed variable that has a value. HashMap order, not the
                    // written order, decides which comes first when several are set, and nothing
                    // is output if none is.
                    for (Map.Entry<String, String> entry : replacements.entrySet()) {
                        String key = entry.getKey();

                        if (key != null) {
                            String value = vars.get(key);

                            if (value != null) {
                                insertContent = value;
                                break;
                            }
                        }
                    }
                } else if (STATEMENT_IF.equals(function) && isTrue) {
                    isTrue = true;

                    // The section stays on only if every listed variable's current value equals
                    // the given one. The first mismatch turns it off, and the if tag itself is
                    // removed.
                    for (Map.Entry<String, String> entry : replacements.entrySet()) {
                        String key = entry.getKey();
                        String value = $.noNull(entry.getValue());
                        String actualValue = $.noNull(vars.get(key));

                        if (key != null && !value.equals(actualValue)) {

                            isTrue = false;
                            break;
                        }
                    }

                    if (!isTrue) {
                        matcher.appendReplacement(result, "");
                        continue;
                    }
                } else if (STATEMENT_IF_NOT.equals(function) && isTrue) {
                    isTrue = true;

                    // The reverse test: any listed variable that equals its given value turns the
                    // section off, so {@ifnot::@lang=en} keeps the section for every other value
                    // of @lang.
                    for (Map.Entry<String, String> entry : replacements.entrySet()) {
                        String key = entry.getKey();
                        String value = $.noNull(entry.getValue());
                        String actualValue = $.noNull(vars.get(key));

                        if (key != null && value.equals(actualValue)) {

                            isTrue = false;
                            break;
                        }
                    }

                    if (!isTrue) {
                        matcher.appendReplacement(result, "");
                        continue;
                    }
                }
            }

            // Set, unset, a passing if or ifnot, and endif leave insertContent empty, so their
            // tags vanish from the output.
            if (isTrue) {
                matcher.appendReplacement(result, Matcher.quoteReplacement(insertContent));
            } else {
                matcher.appendReplacement(skipped, "");
            }
        }

        // Text after the last statement goes to result even inside an unclosed if section, so it
        // is kept.
        matcher.appendTail(result);

        String resultString = result.toString();
        long timeTaken = System.currentTimeMillis() - timeNow;

        Log.v(TAG, "insert process in time : " + timeTaken + "ms");

        return resultString;
    }

    private void resortValue(@NonNull Var var, @NonNull VarList vars) {
        // check for parent-variables
        if (var.value != null && var.value.startsWith(VAR_START + VAR_START)) {
            var.value = vars.get(var.value.substring(1));
        }
    }

    /**
     * Hook for subclasses to supply starting variables. It is called for the first processing pass
     * and whenever processInsert receives no list.
     */
    protected VarList initializeVarList() {
        return new VarList();
    }

    private Var parseVar(String replacement) {
        Matcher m = REPLACEMENT_PATTERN.matcher(replacement);

        if (m.matches()) {
            String name = m.group(1);
            String value = m.group(2);

            if ((m = RANGE_REPLACEMENT_PATTERN.matcher(value)).matches()) {
                try {
                    // exception may be occurred
                    VarRange varRange = new VarRange();

                    varRange.from = Integer.valueOf(m.group(1));
                    varRange.to = Integer.valueOf(m.group(2));

                    varRange.name = name;

                    return varRange;
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                Var var = new Var();

                var.name = name;
                var.value = value;

                return var;
            }
        }

        return null;
    }

    public ResourceText getAnotherResource(String filename) throws IOException {
        // Same base and key, with omitNewLine copied; processing, decryption and cache settings
        // are the new instance's defaults.
        return new ResourceText(base, filename, key, context).setOmitNewLine(omitNewLine);
    }

    public ResourceText setOmitNewLine(boolean omitNewLine) {
        this.omitNewLine = omitNewLine;
        return this;
    }

    /**
     * Affects later reads only. Text cached with decryption on sits under a different key and is
     * not returned afterwards.
     */
    public void disableDecryption() {
        this.decrypt = false;
    }

    /**
     * Turns off both lookups in and writes to the text cache for this instance.
     */
    public void disableCache() {
        this.cacheEnabled = false;
    }

    public boolean isProcessingEnabled() {
        return doProcess;
    }

    public ResourceText setProcessing(boolean doProcess) {
        this.doProcess = doProcess;

        return this;
    }

    /**
     * Variable key-value list
     */
    protected static class VarList extends HashMap<String, String> {
        public VarList() {
        }

        public VarList(int initialCapacity) {
            super(initialCapacity);
        }

        public VarList(int initialCapacity, float loadFactor) {
            super(initialCapacity, loadFactor);
        }

        public VarList(Map<? extends String, ? extends String> map) {
            super(map);
        }

        public String put(Var var) {
            return super.put(var.name, var.value);
        }

        public String put(VarRange var, Integer index) {
            if (index == null) {
                return null;
            }

            return super.put(var.name, String.valueOf(index));
        }

        /**
         * Copies vars, replacing any value that starts with @ by superVars' value for that name,
         * or null if it is absent. When superVars is this same list, as in set, a lookup can see a
         * value written earlier in the same loop.
         */
        public void putAll(VarList vars, VarList superVars) {
            if (vars != null) {
                if (superVars == null) {
                    putAll(vars);
                } else {
                    for (Map.Entry<String, String> entry : vars.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();

                        if (value != null && value.startsWith(VAR_START)) {
                            value = superVars.get(value);
                        }

                        put(key, value);
                    }
                }
            }
        }
    }

    /**
     * One parsed NAME=VALUE argument; the name keeps its @, and the value may be null after a
     * parent lookup.
     */
    private static class Var {
        String name = null;
        String value = null;
    }

    private static class VarRange extends Var {
        Integer from = null;
        Integer to = null;

        private VarRange() {
            super();
        }

        public boolean isRange() {
            // All three fields are required before insert will loop.
            return from != null && to != null && $.notEmpty(name);
        }
    }
}
