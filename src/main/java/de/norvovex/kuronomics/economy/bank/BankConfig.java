/*
 * Loads bank settings from economy_bank.toml in the economy config directory, writing DEFAULTS
 * first when the file is missing, and validates them into an immutable BankConfig. Absent keys
 * fall back to defaults. After a successful parse the file is rewritten in place to add missing
 * historyDays and maxHistoryAccountsPerCategory keys to the [bank] section and to remove one
 * specific comment line. Any I/O, parse or validation failure surfaces as IllegalArgumentException
 * carrying the cause.
 */
package de.norvovex.kuronomics.economy.bank;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import de.norvovex.kuronomics.config.EconomyConfig;
import de.norvovex.kuronomics.economy.Money;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public record BankConfig(boolean enabled, long bankerDailyLimit,
                         long chairmanDailyLimit,
                         int historyLimit, Set<String> commands, int historyDays,
                         int maxHistoryAccountsPerCategory) {
    /**
     * load reads only these keys under [commands], and the three-argument constructor enables all
     * of them.
     */
    public static final Set<String> COMMANDS = Set.of(
            "gui",
            "pay",
            "debit",
            "balance",
            "bankcontract",
            "loan",
            "invest",
            "promote",
            "demote",
            "fire",
            "reload"
    );

    public static final String DEFAULTS = """
            # Reload with /bank reload or /reloadec.
            [bank]

            enabled = true
            bankerDailyLimit = 10000
            chairmanDailyLimit = 50000
            recentTransferHistoryLimit = 25

            # How many days of history are available to view
            historyDays = 7

            # a max. grouped history cap. default recommended
            maxHistoryAccountsPerCategory = 2048

            [commands]
            gui = true
            pay = true
            debit = true
            balance = true
            bankcontract = true
            loan = true
            invest = true
            promote = true
            demote = true
            fire = true
            reload = true
            """;

    /**
     * historyLimit is bounded to 1..30 to match the cap BankActivity puts on its recent list;
     * commands is copied into an immutable set.
     */
    public BankConfig {
        commands = Set.copyOf(commands);
        if (bankerDailyLimit < 0 || chairmanDailyLimit < 0
                || historyLimit < 1 || historyLimit > 30
                || historyDays < 1 || historyDays > BankHistory.MAX_DAYS
                || maxHistoryAccountsPerCategory < 1
                || maxHistoryAccountsPerCategory > BankHistory.MAX_ACCOUNTS) {
            throw new IllegalArgumentException("Invalid bank limits.");
        }
    }

    public BankConfig(boolean enabled, long bankerDailyLimit,
                      long chairmanDailyLimit,
                      int historyLimit, Set<String> commands) {
        this(enabled, bankerDailyLimit, chairmanDailyLimit,
                historyLimit, commands, BankHistory.DEFAULT_DAYS, BankHistory.DEFAULT_ACCOUNTS);
    }

    public BankConfig(boolean enabled, long chairmanDailyLimit,
                      int historyLimit) {
        this(enabled, 1_000_000, chairmanDailyLimit, historyLimit, COMMANDS);
    }

    /**
     * Parsing through BigDecimal turns 7 and 7.0 into 7, while 7.5 or a value outside int range
     * throws ArithmeticException, which load reports as a load failure.
     */
    private static int integer(Object value, int fallback) {
        return value == null
                ? fallback
                : new BigDecimal(value.toString()).intValueExact();
    }

    public static Path path() {
        return EconomyConfig.directory().resolve(
                "economy_bank.toml");
    }

    public static BankConfig load() {
        try {
            // CREATE_NEW fails instead of overwriting if the file appears between the check and
            // the write.
            if (!Files.exists(path())) {
                Files.createDirectories(path().getParent());
                Files.writeString(path(), DEFAULTS,
                        StandardOpenOption.CREATE_NEW);
            }
            var text = Files.readString(path());
            var root = (CommentedConfig) new TomlParser().parse(text);
            // enabled has no fallback: a missing or non-boolean value rejects the whole file.
            if (!(root.get("bank" + '.' + "enabled") instanceof Boolean on)) {
                throw new IllegalArgumentException(
                        "bank.enabled must be true or false.");
            }
            var commands = new HashSet<String>();
            // A missing command key counts as enabled and false disables it; keys outside COMMANDS
            // are ignored.
            for (var key : COMMANDS) {
                Object value = root.get("commands." + key);
                if (value != null && !(value instanceof Boolean)) {
                    throw new IllegalArgumentException(
                            "commands." + key + " must be true or false.");
                }
                if (value == null || Boolean.TRUE.equals(value)) {
                    commands.add(key);
                }
            }
            Object banker = root.get("bank" + '.' + "bankerDailyLimit");
            Object chairman = root.get(
                    "bank" + '.' + "chairmanDailyLimit");
            // The alternative key is read only when chairmanDailyLimit is absent.
            if (chairman == null) {
                chairman = root.get(
                        "bank" + '.' + "chairmanDailyTransferLimit");
            }
            // Built and validated before any rewrite, so a file with bad values is never modified.
            var result = new BankConfig(on,
                    banker == null ? 1_000_000
                            : Money.parse(banker.toString()),
                    chairman == null ? 5_000_000
                            : Money.parse(chairman.toString()),
                    integer(root.get(
                            "bank" + '.'
                                    + "recentTransferHistoryLimit"), 25),
                    commands,
                    integer(root.get("bank" + '.' + "historyDays"), BankHistory.DEFAULT_DAYS),
                    integer(root.get(
                            "bank" + '.'
                                    + "maxHistoryAccountsPerCategory"),
                            BankHistory.DEFAULT_ACCOUNTS));
            String additions = "";
            if (root.get("bank" + '.' + "historyDays") == null) {
                additions += """

                        # How many days of history are available to view
                        historyDays = 7
                        """;
            }
            if (root.get("bank" + '.'
                    + "maxHistoryAccountsPerCategory") == null) {
                additions += """

                        # a max. grouped history cap. default recommended
                        maxHistoryAccountsPerCategory = 2048
                        """;
            }

            // Removes that comment line with its line ending wherever it starts a line, for both
            // LF and CRLF files.
            var cleaned = text.replaceAll(
                    "(?m)^# Pay and debit have SEPARATE counters, per employee and local server"
                            + " day\\.\\r?\\n?", "");
            if (!additions.isEmpty()) {
                // Insert the missing keys at the end of the [bank] section.
                var section = Pattern.compile("(?m)^\\[bank][ \\t]*(?:#.*)?\\r?$")
                        .matcher(cleaned);
                // If no [bank] header line is found, nothing is written, not even the comment
                // removal.
                if (section.find()) {
                    var next = Pattern.compile("(?m)^\\[")
                            .matcher(cleaned);
                    // The section ends at the next line starting with [ or at the end of the text;
                    // the part before it loses trailing whitespace so the additions follow a
                    // single newline.
                    var end = next.find(section.end()) ? next.start()
                            : cleaned.length();
                    Files.writeString(path(),
                            cleaned.substring(0, end).stripTrailing()
                            + "\n" + additions + "\n"
                            + cleaned.substring(end));
                }
            } else if (!cleaned.equals(text)) {
                Files.writeString(path(), cleaned);
            }
            return result;
        } catch (IOException | RuntimeException failure) {
            // Runtime failures from Money.parse, integer and the constructor are wrapped here
            // together with I/O errors.
            throw new IllegalArgumentException(
                    "Cannot load " + path()
                            + "; previous bank settings retained.",
                    failure);
        }
    }
}
