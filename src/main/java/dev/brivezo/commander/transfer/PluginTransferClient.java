package dev.brivezo.commander.transfer;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/**
 * Commander's side of the transfer protocol. It calls {@code act} on a plugin and reads what comes back.
 *
 * <p><b>Trust nothing that comes back.</b> Everything a plugin returns is checked here before anything else sees it: the shape of every map, the type of every field, the validity of every
 * field name, key suffix, path, and credential string.
 *
 * <p>Only {@link RuntimeException} and {@link LinkageError} are caught from {@code act}; any other error is left to propagate.
 */
@Slf4j
public final class PluginTransferClient {

    /**
     * Asks one plugin what it can transfer. A plugin that gets it wrong is logged and simply does not take part.
     */
    public List<TransferCategory> describeTransfers(String pluginName, BaseBrivezoPlugin plugin) {
        // Describe is not about one category yet, so the request carries only the protocol marker
        // and no type.
        Map<String, Object> data = newRequest(null);
        try {
            invoke(pluginName, plugin, "transfer.describe", data);
        } catch (TransferException e) {
            log.warn("Plugin [{}] failed to describe its transfers: {}", pluginName, e.getMessage());
            return List.of();
        }
        Object providers = data.get("transfer.providers");
        // No answer at all means the plugin offers nothing to transfer. That is quietly an empty
        // list.
        if (providers == null) {
            return List.of();
        }
        if (!(providers instanceof List)) {
            // Not a list at all. Saying nothing is not the same as failing to be asked, so say it.
            log.warn("Plugin [{}] answered {} with {}, not a list; it does not take part", pluginName, "transfer.describe", providers.getClass().getName());
            return List.of();
        }

        List<TransferCategory> categories = new ArrayList<>();
        Set<String> typesSeen = new HashSet<>();
        for (Object entry : (List<?>) providers) {
            // Each entry is parsed on its own, so one malformed category costs only itself and the
            // rest are still kept.
            try {
                TransferCategory category = parseCategory(pluginName, entry);
                // The first category with a type wins. A later one with the same type is logged
                // and skipped like any other bad entry.
                if (!typesSeen.add(category.getType())) {
                    throw protocolError(pluginName, "transfer.describe", "category " + category.getType() + " is listed twice");
                }
                categories.add(category);
            } catch (TransferException e) {
                log.warn("Plugin [{}] described a category Commander cannot use: {}", pluginName, e.getMessage());
            }
        }
        return List.copyOf(categories);
    }

    /**
     * Asks the plugin for the rows of one category. Carries no credentials; they stay behind until {@link #readSecrets} asks for one.
     */
    @SneakyThrows
    public List<TransferRow> snapshot(TransferCategory category, BaseBrivezoPlugin plugin) throws TransferException {
        Map<String, Object> data = newRequest(category.getType());
        // Unlike describe, failures here propagate: the caller asked for this category and must
        // learn it failed.
        invoke(category.getPluginName(), plugin, "transfer.snapshot", data);

        Object rows = data.get("rows");
        if (!(rows instanceof List<?> entries)) {
            throw protocolError(category.getPluginName(), "transfer.snapshot", "no list of rows");
        }
        // Checked before any entry is parsed, so an oversized answer is rejected without walking
        // it.
        if (entries.size() > 10000) {
            throw protocolError(category.getPluginName(), "transfer.snapshot", entries.size() + " rows, over the cap");
        }

        List<TransferRow> rowSet = new ArrayList<>(entries.size());
        Set<String> ids = new HashSet<>();
        for (Object entry : entries) {
            // Strict: the first malformed row or repeated id rejects the whole snapshot, not just
            // that row.
            TransferRow row = parseRow(category, entry);
            if (!ids.add(row.getRowId())) {
                throw protocolError(category.getPluginName(), "transfer.snapshot", "row id " + row.getRowId() + " is used twice");
            }
            rowSet.add(row);
        }
        return List.copyOf(rowSet);
    }

    /**
     * Asks the plugin for the credentials of a single row.
     */
    @SneakyThrows
    public Map<String, String> readSecrets(TransferCategory category, BaseBrivezoPlugin plugin, String rowId) throws TransferException {
        Map<String, Object> data = newRequest(category.getType());
        // The plugin is told which row to read; Commander only ever asks for one row's credentials
        // at a time.
        data.put("rowId", rowId);
        invoke(category.getPluginName(), plugin, "transfer.readSecrets", data);

        Object secrets = data.get("secrets");
        // A missing answer means the row has nothing to give, and yields an empty map.
        if (secrets == null) {
            return Map.of();
        }
        if (!(secrets instanceof Map)) {
            throw protocolError(category.getPluginName(), "transfer.readSecrets", "secrets are not a map");
        }

        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) secrets).entrySet()) {
            // Any key that is not a declared secret of this category fails the whole read instead
            // of being dropped.
            if (!(entry.getKey() instanceof String key) || !category.isSecret(key)) {
                // Commander never asked for this, and will not keep it.
                throw protocolError(category.getPluginName(), "transfer.readSecrets", "a secret for undeclared field " + entry.getKey());
            }
            // A blank credential counts as invalid, so every kept value has content.
            if (!(entry.getValue() instanceof String value) || value.isBlank() || !ExportValidators.isValueText(value)) {
                throw protocolError(category.getPluginName(), "transfer.readSecrets", "secret " + key + " is empty or not text");
            }
            result.put(key, value);
        }
        return result;
    }

    /**
     * Asks the plugin which of {@code fields} carry credentials embedded in their values.
     */
    @SneakyThrows
    public Set<String> findEmbeddedSecrets(TransferCategory category, BaseBrivezoPlugin plugin, Map<String, String> fields) throws TransferException {
        Map<String, Object> data = newRequest(category.getType());
        // The plugin gets its own copy, so anything it writes into it never reaches the caller's
        // map.
        data.put("fields", new HashMap<String, Object>(fields));
        invoke(category.getPluginName(), plugin, "transfer.findEmbeddedSecrets", data);

        Object answer = data.get("fieldNames");
        if (answer == null) {
            return Set.of();
        }
        if (!(answer instanceof List<?> entries)) {
            throw protocolError(category.getPluginName(), "transfer.findEmbeddedSecrets", "field names are not a list");
        }
        // Keeps the plugin's order and drops repeats. Names are not checked against the category
        // here.
        Set<String> names = new LinkedHashSet<>();
        for (Object entry : entries) {
            if (!(entry instanceof String name)) {
                throw protocolError(category.getPluginName(), "transfer.findEmbeddedSecrets", "a field name is not text");
            }
            names.add(name);
        }
        return names;
    }

    /**
     * Sends the rows to their plugin and returns the secrets the plugin recovered for them.
     *
     * <p>The reply's {@code recoveredSecrets} is keyed by the {@code newId} Commander sent. Only ids Commander put in the request are kept, and only fields the category declared as secrets.
     *
     * @return new row id to the recovered secrets by field name. Empty when there are none, or when the plugin answered with a shape we could not trust.
     */
    public Map<String, Map<String, String>> apply(TransferCategory category, BaseBrivezoPlugin plugin, List<ProfileSnapshot> profiles)
            throws TransferException {
        List<Map<String, Object>> items = new ArrayList<>(profiles.size());
        Set<String> sentIds = new HashSet<>();
        for (ProfileSnapshot p : profiles) {
            Map<String, Object> item = new HashMap<>();
            Map<String, String> keyFiles = new HashMap<>();
            // Key file paths go out as strings, keyed by the same alias used on this side.
            p.getPaths().forEach((alias, path) -> keyFiles.put(alias, path.toString()));
            item.put("newId", p.getNewId());
            item.put("fields", new HashMap<String, Object>(p.getValues()));
            item.put("keyFiles", keyFiles);
            items.add(item);
            // Remembered so the reply can only fill in rows that were actually sent.
            sentIds.add(p.getNewId());
        }
        Map<String, Object> data = newRequest(category.getType());
        data.put("items", items);
        invoke(category.getPluginName(), plugin, "transfer.apply", data);

        // This step never throws; only a failing act or a reported error makes apply fail.
        return parseRecoveredSecrets(category, sentIds, data.get("recoveredSecrets"));
    }

    /**
     * Asks a plugin to remove the rows with the given ids.
     */
    public void removeRows(String pluginName, BaseBrivezoPlugin plugin, String type, List<String> newIds) throws TransferException {
        Map<String, Object> data = newRequest(type);
        // The plugin gets its own list, so it cannot change the caller's one.
        data.put("ids", new ArrayList<String>(newIds));
        invoke(pluginName, plugin, "transfer.remove", data);
    }

    /**
     * Reads {@code recoveredSecrets} without trusting any of it.
     *
     * <p>Keeps only rows Commander sent and fields the category declared as secrets, each re-checked as text.
     *
     * <p>Lenient: anything that does not fit is logged and dropped, so one odd row does not cost another row's secrets.
     */
    private static Map<String, Map<String, String>> parseRecoveredSecrets(TransferCategory category, Set<String> sentIds, Object raw) {
        if (raw == null) {
            return Map.of();
        }
        if (!(raw instanceof Map)) {
            log.warn("Plugin [{}] answered {} with recovered secrets that are not a map; dropped", category.getPluginName(), "transfer.apply");
            return Map.of();
        }
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) raw).entrySet()) {
            // Keys that are not text are dropped the same way as ids Commander did not send.
            if (!(entry.getKey() instanceof String id) || !sentIds.contains(id)) {
                // A credential for a row Commander never sent: Commander did not ask for this, and will not keep it.
                log.warn("Plugin [{}] recovered secrets for an entry Commander did not send; dropped", category.getPluginName());
                continue;
            }
            if (!(entry.getValue() instanceof Map)) {
                log.warn("Plugin [{}] recovered secrets for {} that are not a map; dropped", category.getPluginName(), id);
                continue;
            }
            Map<String, String> kept = new LinkedHashMap<>();
            for (Map.Entry<?, ?> credential : ((Map<?, ?>) entry.getValue()).entrySet()) {
                if (credential.getKey() instanceof String name
                        && category.isSecret(name)
                        && credential.getValue() instanceof String value
                        && !value.isBlank()
                        && ExportValidators.isValueText(value)) {
                    kept.put(name, value);
                } else {
                    log.warn("Plugin [{}] recovered a secret for {} under undeclared or invalid field {}; dropped",
                            category.getPluginName(), id, credential.getKey());
                }
            }
            // A row whose every credential was dropped is left out, so each returned row has at
            // least one secret.
            if (!kept.isEmpty()) {
                result.put(id, kept);
            }
        }
        return result;
    }

    // --- Parsing ----------------------------------------------------------------------------------------

    @SneakyThrows
    private static TransferCategory parseCategory(String pluginName, Object provider) throws TransferException {
        if (!(provider instanceof Map<?, ?> m)) {
            throw protocolError(pluginName, "transfer.describe", "a category is not a map");
        }
        if (!(m.get("type") instanceof String type) || !ExportValidators.isType(type)) {
            throw protocolError(pluginName, "transfer.describe", "a category has no valid type");
        }
        // Only an Integer passes; a number sent as Long or Double is rejected, as is anything
        // below 1.
        if (!(m.get("version") instanceof Integer version) || version < 1) {
            throw protocolError(pluginName, "transfer.describe", type + " has no valid version");
        }
        if (!(m.get("title") instanceof String title) || !ExportValidators.isNonBlankText(title)) {
            throw protocolError(pluginName, "transfer.describe", type + " has no valid title");
        }
        // A category must declare at least one field to be usable.
        if (!(m.get("fields") instanceof List<?> rawFields) || rawFields.isEmpty()) {
            throw protocolError(pluginName, "transfer.describe", type + " declares no fields");
        }

        List<ExportField> fields = new ArrayList<>(rawFields.size());
        Set<String> fieldsSeen = new HashSet<>();
        for (Object entry : rawFields) {
            if (!(entry instanceof Map<?, ?> f)) {
                throw protocolError(pluginName, "transfer.describe", type + " has a field that is not a map");
            }
            if (!(f.get("name") instanceof String name) || !ExportValidators.isFieldName(name)) {
                throw protocolError(pluginName, "transfer.describe", type + " has a field with no valid name");
            }
            // A repeated field name rejects the whole category.
            if (!fieldsSeen.add(name)) {
                throw protocolError(pluginName, "transfer.describe", type + " declares field " + name + " twice");
            }
            FieldKind kind = parseKind(f.get("kind"));
            if (kind == null) {
                throw protocolError(pluginName, "transfer.describe", type + " field " + name + " has no valid kind");
            }
            String credentialSuffix = null;
            // Plain fields always get a null suffix; any suffix a plugin sends for them is
            // ignored.
            if (kind == FieldKind.SECRET) {
                // A secret needs a valid keychain suffix.
                if (!(f.get("credentialSuffix") instanceof String key) || !ExportValidators.isSafeLabel(key)) {
                    throw protocolError(pluginName, "transfer.describe", type + " secret " + name + " has no valid keychain suffix");
                }
                credentialSuffix = key;
            }
            fields.add(new ExportField(name, kind, credentialSuffix));
        }
        return new TransferCategory(pluginName, type, version, title, fields);
    }

    private static FieldKind parseKind(Object raw) {
        if (!(raw instanceof String s)) {
            return null;
        }
        try {
            // Matched case-insensitively, so "secret" and "Secret" both give SECRET. Locale.ROOT
            // keeps the upper-casing from changing with the default locale.
            return FieldKind.valueOf(s.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @SneakyThrows
    private static TransferRow parseRow(TransferCategory category, Object rowObj) throws TransferException {
        String pluginName = category.getPluginName();
        if (!(rowObj instanceof Map<?, ?> m)) {
            throw protocolError(pluginName, "transfer.snapshot", "a row is not a map");
        }
        if (!(m.get("rowId") instanceof String rowId) || !ExportValidators.isNonBlankText(rowId)) {
            throw protocolError(pluginName, "transfer.snapshot", "a row has no valid id");
        }
        // The label is only for display; losing it should not cost the whole row.
        String label = (m.get("label") instanceof String l && ExportValidators.isNonBlankText(l)) ? l : rowId;

        List<String> paths = new ArrayList<>();
        Object pathObj = m.get("path");
        // A missing path is an empty list; a path that is present must be a list of non-blank
        // strings.
        if (pathObj instanceof List<?> pathList) {
            for (Object p : pathList) {
                if (!(p instanceof String ps) || !ExportValidators.isNonBlankText(ps)) {
                    throw protocolError(pluginName, "transfer.snapshot", "row " + rowId + " has an invalid path");
                }
                paths.add(ps);
            }
        } else if (pathObj != null) {
            throw protocolError(pluginName, "transfer.snapshot", "row " + rowId + " has a path that is not a list");
        }

        Map<String, String> fields = new LinkedHashMap<>();
        Object fieldsObj = m.get("fields");
        if (fieldsObj instanceof Map<?, ?> fm) {
            for (Map.Entry<?, ?> entry : fm.entrySet()) {
                if (!(entry.getKey() instanceof String name)) {
                    throw protocolError(pluginName, "transfer.snapshot", "row " + rowId + " has a field name that is not text");
                }
                // Secret or undeclared fields are dropped with a warning instead of failing the
                // row.
                if (!category.isPlain(name)) {
                    // A field the category does not declare, or one it declares as secret. Either way Commander does not
                    // carry it.
                    log.warn("Plugin [{}] put {} field {} in row {} of its snapshot; dropped",
                            pluginName, category.isSecret(name) ? "secret" : "undeclared", name, rowId);
                    continue;
                }
                // A null value for a declared plain field is skipped, leaving that field absent
                // from the row.
                if (entry.getValue() == null) {
                    continue;
                }
                if (!(entry.getValue() instanceof String value) || !ExportValidators.isValueText(value)) {
                    throw protocolError(pluginName, "transfer.snapshot", "row " + rowId + " field " + name + " is not text or too long");
                }
                fields.put(name, value);
            }
        } else if (fieldsObj != null) {
            throw protocolError(pluginName, "transfer.snapshot", "row " + rowId + " has fields that are not a map");
        }

        // Only a real Boolean true counts. Missing, the string "true", or any other value means
        // false.
        boolean hasSecrets = Boolean.TRUE.equals(m.get("hasSecrets"));
        return new TransferRow(rowId, label, paths, fields, hasSecrets);
    }

    // --- Wire mechanics ---------------------------------------------------------------------------------

    private static Map<String, Object> newRequest(String type) {
        Map<String, Object> data = new HashMap<>();
        // Every request is marked with protocol 1 so the plugin can tell which shape it is
        // answering.
        data.put("transfer.protocol", 1);
        if (type != null) {
            data.put("type", type);
        }
        return data;
    }

    @SneakyThrows
    private static void invoke(String pluginName, BaseBrivezoPlugin plugin, String action, Map<String, Object> data) throws TransferException {
        try {
            // The plugin answers by writing into the same data map, which callers read afterwards.
            plugin.act(null, action, List.of(), null, data, null);
        } catch (RuntimeException | LinkageError e) {
            // A plugin dying on one action is caught; an Error that is not a broken plugin
            // (OutOfMemoryError, StackOverflowError, ...) is not, and takes the thread down as it should.
            throw new TransferException(TransferException.ErrorKind.PROVIDER_FAILED,
                    "Plugin [" + pluginName + "] failed " + action + ": " + e.getClass().getSimpleName(), e);
        }
        // Any non-null error value, whatever its type, fails the action; its content is not put in
        // the message.
        if (data.get("transfer.error") != null) {
            throw new TransferException(TransferException.ErrorKind.PROVIDER_FAILED, "Plugin [" + pluginName + "] reported an error on " + action);
        }
    }

    /**
     * Returns rather than throws, so callers write throw protocolError(...) and the compiler sees
     * the branch end.
     */
    private static TransferException protocolError(String pluginName, String action, String detail) {
        return new TransferException(TransferException.ErrorKind.PROVIDER_MALFORMED,
                "Plugin [" + pluginName + "] answered " + action + " against the protocol: " + detail);
    }
}
