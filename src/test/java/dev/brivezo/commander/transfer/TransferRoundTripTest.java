package dev.brivezo.commander.transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Export from one plugin and import into another through the transfer.* protocol. */
class TransferRoundTripTest {

    @TempDir
    Path dir;

    private final Map<String, String> keychain = new HashMap<>();

    @Test
    void encryptedExportBringsRowsKeyFileAndPasswordBack() throws Exception {
        Path key = Files.writeString(dir.resolve("id_ed25519"), "-----BEGIN OPENSSH PRIVATE KEY-----\n" + "A".repeat(600) + "\n");
        FakePlugin source = new FakePlugin();
        source.add("a", Map.of("name", "prod", "host", "prod.example", "identityFile", key.toString()), "s3cret");
        source.add("b", Map.of("name", "jump", "host", "jump.example", "proxyCommand", "nc %h %p"), null);
        ExportService export = exportService(source);
        ExportPlan plan = export.createPlan();
        TransferSelection selection = new TransferSelection();
        List<TransferRow> rows = plan.getCandidates().get(0).getRecords();
        selection.addSecretRow(rows.get(0));
        selection.addRow(rows.get(1));
        selection.addKeyFile(plan.getKeyFiles().get(0));
        assertTrue(ExportService.needsEncryption(plan, selection));

        ExportFile file = export.encodeExport(plan, selection, "correct horse".toCharArray());
        assertEquals(".nuclrx", file.extension());
        assertTrue(ImportService.isEncrypted(file.getBytes()));

        FakePlugin target = new FakePlugin();
        ImportService importer = importService(target);
        ImportBundle bundle = importer.readArchive(file.getBytes(), "correct horse".toCharArray());
        ImportPlanItem section = bundle.getSections().get(0);
        assertEquals(ImportPlanItem.ImportStatus.READY, section.getStatus());
        // the row that runs a command is shown but not preselected
        ImportResult result = importer.importRows(bundle, RowSelection.fromPlan(bundle));

        assertEquals(1, result.getTotalCount());
        assertNull(result.getItems().get(0).getError());
        Map<String, Object> created = target.rows.values().iterator().next();
        assertEquals("prod.example", created.get("host"));
        Path written = result.getItems().get(0).getPaths().get(0);
        assertEquals(importer.keyFilePath("id_ed25519"), written);
        assertEquals(written.toString(), ((Map<?, ?>) created.get("keyFiles")).get("k1"));
        assertArrayEquals(Files.readAllBytes(key), Files.readAllBytes(written));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(written)));
        String newId = target.rows.keySet().iterator().next();
        assertEquals("s3cret", keychain.get(newId + ".password"));
        assertTrue(importer.listPendingImports().isEmpty());
    }

    @Test
    void plainExportHoldsNoSecretsAndAPlainFileWithSecretsIsRefused() throws Exception {
        FakePlugin source = new FakePlugin();
        source.add("a", Map.of("name", "prod", "host", "prod.example"), "s3cret");
        ExportService export = exportService(source);
        ExportPlan plan = export.createPlan();
        TransferSelection selection = new TransferSelection();
        selection.addRow(plan.getCandidates().get(0).getRecords().get(0));

        ExportFile file = export.encodeExport(plan, selection, null);
        String json = new String(file.getBytes(), StandardCharsets.UTF_8);
        assertEquals(".json", file.extension());
        assertFalse(json.contains("s3cret"));
        ImportService importer = importService(new FakePlugin());
        assertEquals("prod", importer.readArchive(file.getBytes(), null).getSections().get(0).getRows().get(0).getLabel());

        byte[] leaked = json.replace("\"secrets\" : { }", "\"secrets\" : {\"password\" : \"x\"}").getBytes(StandardCharsets.UTF_8);
        assertEquals(TransferException.ErrorKind.SECRETS_IN_PLAIN_FILE,
                assertThrows(TransferException.class, () -> importer.readArchive(leaked, null)).getKind());
        byte[] unknownKey = json.replace("\"app\"", "\"extra\" : 1, \"app\"").getBytes(StandardCharsets.UTF_8);
        assertEquals(TransferException.ErrorKind.INVALID_FORMAT,
                assertThrows(TransferException.class, () -> importer.readArchive(unknownKey, null)).getKind());
    }

    @Test
    void wrongPassphraseAndDamagedFileAreReportedAsSuch() throws Exception {
        byte[] sealed = ExportCrypto.encrypt("{}".getBytes(StandardCharsets.UTF_8), "right".toCharArray());
        ImportService importer = importService(new FakePlugin());
        assertEquals(TransferException.ErrorKind.WRONG_PASSPHRASE_OR_DAMAGED, assertThrows(TransferException.class,
                () -> importer.readArchive(sealed, "wrong".toCharArray())).getKind());
        sealed[sealed.length - 20] ^= 1;
        assertEquals(TransferException.ErrorKind.WRONG_PASSPHRASE_OR_DAMAGED, assertThrows(TransferException.class,
                () -> importer.readArchive(sealed, "right".toCharArray())).getKind());
    }

    @Test
    void failedApplyIsUndoneAndAnInterruptedImportCanBeRemovedAtTheNextStart() throws Exception {
        FakePlugin target = new FakePlugin();
        target.rows.put("left-1", new HashMap<>());
        Path keyFile = Files.writeString(dir.resolve("left-key"), "k");
        ImportJournal journal = new ImportJournal(dir.resolve("journal.json"));
        ImportJournal.JournalEntry entry = journal.addEntry("fake", "connections", "Connections",
                List.of("prod"), List.of("left-1"));
        journal.addKeyFile(entry, keyFile);
        keychain.put("left-1.password", "x");
        journal.addKeychainKey(entry, "left-1.password");

        ImportService importer = importService(target); // the next start, on the same journal file
        List<ImportJournal.JournalEntry> pending = importer.listPendingImports();
        assertEquals(List.of("left-1"), pending.get(0).getNewIds());
        assertEquals(List.of(), importer.rollbackImport(pending.get(0)));
        assertTrue(target.rows.isEmpty());
        assertFalse(Files.exists(keyFile));
        assertTrue(keychain.isEmpty());
        assertFalse(Files.exists(dir.resolve("journal.json")));

        FakePlugin source = new FakePlugin();
        source.add("a", Map.of("name", "prod", "host", "prod.example"), null);
        ExportService export = exportService(source);
        ExportPlan plan = export.createPlan();
        TransferSelection selection = new TransferSelection();
        selection.addRow(plan.getCandidates().get(0).getRecords().get(0));
        ImportBundle bundle = importer.readArchive(export.encodeExport(plan, selection, null).getBytes(), null);
        target.failApply = true;
        ImportResult result = importer.importRows(bundle, RowSelection.fromPlan(bundle));
        assertEquals(TransferException.ErrorKind.PROVIDER_FAILED, result.getItems().get(0).getError().getKind());
        assertEquals(2, target.removed.size()); // the pending import and the failed one
        assertTrue(importer.listPendingImports().isEmpty());
    }

    private ExportService exportService(FakePlugin plugin) {
        return new ExportService(catalog(plugin), new PluginTransferClient(), new ExportJsonCodec(),
                "Brivezo Commander test", Clock.systemUTC());
    }

    private ImportService importService(FakePlugin plugin) {
        return new ImportService(catalog(plugin), new PluginTransferClient(), pluginId -> new BrivezoCredentialStore() {
            @Override
            public Optional<String> get(String account) {
                return Optional.ofNullable(keychain.get(account));
            }

            @Override
            public void set(String account, String secret) {
                keychain.put(account, secret);
            }

            @Override
            public void delete(String account) {
                keychain.remove(account);
            }
        }, new ImportJournal(dir.resolve("journal.json")), dir.resolve("keys"));
    }

    private static PluginCatalog catalog(FakePlugin plugin) {
        PluginCatalog.PluginEntry entry = new PluginCatalog.PluginEntry("fake", plugin);
        return new PluginCatalog() {
            @Override
            public List<PluginEntry> getEntries() {
                return List.of(entry);
            }

            @Override
            public PluginEntry findEntry(String pluginId) {
                return "fake".equals(pluginId) ? entry : null;
            }
        };
    }

    /** Keeps connection rows in memory and answers the transfer.* actions. */
    private static final class FakePlugin implements BaseBrivezoPlugin {
        final Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        final Map<String, String> passwords = new HashMap<>();
        final List<Object> removed = new ArrayList<>();
        boolean failApply;

        void add(String id, Map<String, String> fields, String password) {
            rows.put(id, new HashMap<>(fields));
            if (password != null) {
                passwords.put(id, password);
            }
        }

        @Override
        public void act(BaseBrivezoPlugin sender, String actionType, List<BrivezoResource> selected,
                        BrivezoResource focused, Map<String, Object> data, BrivezoPluginCallback callback) {
            switch (actionType) {
                case "transfer.describe" -> data.put("transfer.providers", List.of(Map.of("type", "connections",
                        "version", 1, "title", "Connections", "fields", List.of(
                                Map.of("name", "name", "kind", "plain"), Map.of("name", "host", "kind", "routing"),
                                Map.of("name", "password", "kind", "secret", "credentialSuffix", ".password"),
                                Map.of("name", "identityFile", "kind", "private_key_path"),
                                Map.of("name", "proxyCommand", "kind", "runs_code")))));
                case "transfer.snapshot" -> data.put("rows", rows.entrySet().stream().map(row -> Map.of("rowId",
                        row.getKey(), "fields", row.getValue(), "hasSecrets", passwords.containsKey(row.getKey()))).toList());
                case "transfer.readSecrets" -> data.put("secrets", Map.of("password", passwords.get(data.get("rowId"))));
                case "transfer.apply" -> {
                    if (failApply) {
                        data.put("transfer.error", "disk full");
                        return;
                    }
                    for (Object item : (List<?>) data.get("items")) {
                        Map<?, ?> map = (Map<?, ?>) item;
                        Map<String, Object> row = new HashMap<>((Map<String, ?>) map.get("fields"));
                        row.put("keyFiles", map.get("keyFiles"));
                        rows.put((String) map.get("newId"), row);
                    }
                }
                case "transfer.remove" -> {
                    removed.add(data.get("ids"));
                    ((List<?>) data.get("ids")).forEach(rows::remove);
                }
                default -> { }
            }
        }

        @Override
        public BrivezoResource getCurrentResource() {
            return null;
        }

        @Override
        public boolean supports(BrivezoResource resource) {
            return false;
        }

        @Override
        public void onFocusGained() {
        }

        @Override
        public void onFocusLost() {
        }

        @Override
        public boolean isFocused() {
            return false;
        }
    }
}
