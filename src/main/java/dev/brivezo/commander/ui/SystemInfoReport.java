/*
 * Builds a plain-text, localized report of the machine's operating system and hardware, using the
 * OSHI library as the data source and Messages for every label. buildReport creates one SystemInfo
 * and passes its hardware and operating-system views to a fixed series of section writers, all
 * appending to one shared StringBuilder. Each single value goes through appendValue, and each
 * device list goes through appendGuarded, so a failing probe costs only one line or one section
 * rather than the whole report. Values that are missing, blank or non-positive are shown as the
 * localized unknown text.
 */
package dev.brivezo.commander.ui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.function.Supplier;

import dev.brivezo.commander.common.Messages;
import oshi.SystemInfo;
import oshi.hardware.Baseboard;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.Display;
import oshi.hardware.Firmware;
import oshi.hardware.GlobalMemory;
import oshi.hardware.GraphicsCard;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.hardware.PhysicalMemory;
import oshi.hardware.PowerSource;
import oshi.hardware.Sensors;
import oshi.hardware.SoundCard;
import oshi.hardware.VirtualMemory;
import oshi.software.os.NetworkParams;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;
import oshi.util.EdidUtil;
import oshi.util.FormatUtil;

/**
 * Static-only helper with package access; the report is rebuilt from live system data on every
 * call, and no state is kept between calls.
 */
final class SystemInfoReport {

    /**
     * Platform line separator, so the report uses the local line-ending convention.
     */
    private static final String LINE_SEPARATOR = System.lineSeparator();
    /**
     * The zone is required because an Instant carries no calendar fields, so formatting one with a
     * date pattern fails unless a zone is attached.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    /**
     * Prevents instantiation; all members are static.
     */
    private SystemInfoReport() {
    }

    /**
     * Returns the complete report, always starting with the localized title line.
     */
    static String buildReport() {
        StringBuilder report = new StringBuilder(Messages.getMessage("sysinfo.title"))
                .append(LINE_SEPARATOR);

        SystemInfo systemInfo;
        // Creating SystemInfo can fail when OSHI's native bindings cannot load on this platform,
        // which surfaces as a LinkageError or a runtime exception rather than a checked exception.
        try {
            systemInfo = new SystemInfo();
        } catch (RuntimeException | LinkageError ex) {
            // On that failure, the result is the title, a blank line and a single unavailable line
            // built from describeError, with no sections.
            return report.append(LINE_SEPARATOR)
                    .append(Messages.formatMessage("sysinfo.unavailable", describeError(ex)))
                    .append(LINE_SEPARATOR)
                    .toString();
        }

        HardwareAbstractionLayer hardware = systemInfo.getHardware();
        OperatingSystem operatingSystem = systemInfo.getOperatingSystem();

        // Sections are written in this order, and the report reads top to bottom in this order.
        appendOperatingSystem(report, operatingSystem);
        appendComputerSystem(report, hardware.getComputerSystem());
        appendProcessor(report, hardware.getProcessor());
        appendMemory(report, hardware.getMemory());
        appendGraphics(report, hardware);
        appendDisplays(report, hardware);
        appendDisks(report, hardware);
        appendFileStores(report, operatingSystem);
        appendNetwork(report, hardware);
        appendSound(report, hardware);
        appendPower(report, hardware);
        appendSensors(report, hardware);

        return report.toString();
    }

    private static void appendOperatingSystem(StringBuilder report, OperatingSystem operatingSystem) {
        appendSection(report, "🖥️  " + Messages.getMessage("sysinfo.section.os"));
        // Fetched once and allowed to be null. If it is null, each networkParams lambda below
        // throws a NullPointerException inside its supplier, and appendValue turns that into the
        // unknown text instead of ending the section.
        NetworkParams networkParams = getOrNull(operatingSystem::getNetworkParams);

        appendValue(report, Messages.getMessage("sysinfo.host.name"), () -> networkParams.getHostName());
        appendValue(report, Messages.getMessage("sysinfo.domain"), () -> networkParams.getDomainName());
        // OSHI's toString of the operating system is used as its display name.
        appendValue(report, Messages.getMessage("sysinfo.name"), operatingSystem::toString);
        appendValue(report, Messages.getMessage("sysinfo.manufacturer"), operatingSystem::getManufacturer);
        appendValue(report, Messages.getMessage("sysinfo.family"), operatingSystem::getFamily);
        appendValue(report, Messages.getMessage("sysinfo.version"), () -> operatingSystem.getVersionInfo().toString());
        // The bitness number is inserted into the sysinfo.bits message, so a value of 64 becomes
        // whatever that message renders for "64".
        appendValue(report, Messages.getMessage("sysinfo.architecture"),
                () -> Messages.formatMessage("sysinfo.bits", String.valueOf(operatingSystem.getBitness())));
        // Boot time arrives as epoch seconds and is shown as local date and time in the yyyy-MM-dd
        // HH:mm:ss pattern.
        appendValue(report, Messages.getMessage("sysinfo.boot.time"),
                () -> TIMESTAMP_FORMAT.format(Instant.ofEpochSecond(operatingSystem.getSystemBootTime())));
        // Uptime in seconds is rendered by FormatUtil.formatElapsedSecs as days plus hours,
        // minutes and seconds.
        appendValue(report, Messages.getMessage("sysinfo.uptime"),
                () -> FormatUtil.formatElapsedSecs(operatingSystem.getSystemUptime()));
        appendValue(report, Messages.getMessage("sysinfo.elevated"), () -> formatYesNo(operatingSystem.isElevated()));
        appendValue(report, Messages.getMessage("sysinfo.processes"), () -> Integer.toString(operatingSystem.getProcessCount()));
        appendValue(report, Messages.getMessage("sysinfo.threads"), () -> Integer.toString(operatingSystem.getThreadCount()));
        appendValue(report, Messages.getMessage("sysinfo.dns.servers"), () -> formatList(networkParams.getDnsServers()));
        appendValue(report, Messages.getMessage("sysinfo.ipv4.gateway"), () -> networkParams.getIpv4DefaultGateway());
        appendValue(report, Messages.getMessage("sysinfo.ipv6.gateway"), () -> networkParams.getIpv6DefaultGateway());
    }

    /**
     * Writes identity fields for the machine, then its firmware, then its baseboard, each field on
     * its own guarded line.
     */
    private static void appendComputerSystem(StringBuilder report, ComputerSystem computerSystem) {
        appendSection(report, "💻  " + Messages.getMessage("sysinfo.section.computer"));

        appendValue(report, Messages.getMessage("sysinfo.manufacturer"), computerSystem::getManufacturer);
        appendValue(report, Messages.getMessage("sysinfo.model"), computerSystem::getModel);
        appendValue(report, Messages.getMessage("sysinfo.serial.number"), computerSystem::getSerialNumber);
        appendValue(report, Messages.getMessage("sysinfo.hardware.uuid"), computerSystem::getHardwareUUID);

        // The firmware and baseboard objects are fetched once here and then read by the method
        // references that follow.
        Firmware firmware = computerSystem.getFirmware();
        appendValue(report, Messages.getMessage("sysinfo.firmware.manufacturer"), firmware::getManufacturer);
        appendValue(report, Messages.getMessage("sysinfo.firmware.name"), firmware::getName);
        appendValue(report, Messages.getMessage("sysinfo.firmware.description"), firmware::getDescription);
        appendValue(report, Messages.getMessage("sysinfo.firmware.version"), firmware::getVersion);
        appendValue(report, Messages.getMessage("sysinfo.firmware.release.date"), firmware::getReleaseDate);

        Baseboard baseboard = computerSystem.getBaseboard();
        appendValue(report, Messages.getMessage("sysinfo.baseboard.manufacturer"), baseboard::getManufacturer);
        appendValue(report, Messages.getMessage("sysinfo.baseboard.model"), baseboard::getModel);
        appendValue(report, Messages.getMessage("sysinfo.baseboard.version"), baseboard::getVersion);
        appendValue(report, Messages.getMessage("sysinfo.baseboard.serial"), baseboard::getSerialNumber);
    }

    private static void appendProcessor(StringBuilder report, CentralProcessor processor) {
        appendSection(report, "🧠  " + Messages.getMessage("sysinfo.section.processor"));

        // Static identification values such as name, vendor, family and stepping come from the
        // identifier object, while counts and maximum frequency come from the processor itself.
        CentralProcessor.ProcessorIdentifier identifier = processor.getProcessorIdentifier();
        appendValue(report, Messages.getMessage("sysinfo.name"), identifier::getName);
        appendValue(report, Messages.getMessage("sysinfo.vendor"), identifier::getVendor);
        appendValue(report, Messages.getMessage("sysinfo.identifier"), identifier::getIdentifier);
        appendValue(report, Messages.getMessage("sysinfo.family"), identifier::getFamily);
        appendValue(report, Messages.getMessage("sysinfo.model"), identifier::getModel);
        appendValue(report, Messages.getMessage("sysinfo.stepping"), identifier::getStepping);
        appendValue(report, Messages.getMessage("sysinfo.processor.id"), identifier::getProcessorID);
        appendValue(report, Messages.getMessage("sysinfo.microarchitecture"), identifier::getMicroarchitecture);
        appendValue(report, Messages.getMessage("sysinfo.64bit"), () -> formatYesNo(identifier.isCpu64bit()));
        // A vendor frequency of zero or less is treated as not reported and shown as unknown.
        appendValue(report, Messages.getMessage("sysinfo.vendor.frequency"), () -> formatFrequency(identifier.getVendorFreq()));
        appendValue(report, Messages.getMessage("sysinfo.physical.packages"), () -> Integer.toString(processor.getPhysicalPackageCount()));
        appendValue(report, Messages.getMessage("sysinfo.physical.cores"), () -> Integer.toString(processor.getPhysicalProcessorCount()));
        appendValue(report, Messages.getMessage("sysinfo.logical.cores"), () -> Integer.toString(processor.getLogicalProcessorCount()));
        appendValue(report, Messages.getMessage("sysinfo.max.frequency"), () -> formatFrequency(processor.getMaxFreq()));
    }

    private static void appendMemory(StringBuilder report, GlobalMemory memory) {
        appendSection(report, "🧮  " + Messages.getMessage("sysinfo.section.memory"));
        // FormatUtil.formatBytes uses binary units; for example, 17179869184 bytes renders as "16
        // GiB".
        appendValue(report, Messages.getMessage("sysinfo.total"), () -> FormatUtil.formatBytes(memory.getTotal()));
        appendValue(report, Messages.getMessage("sysinfo.available"), () -> FormatUtil.formatBytes(memory.getAvailable()));
        appendValue(report, Messages.getMessage("sysinfo.page.size"), () -> FormatUtil.formatBytes(memory.getPageSize()));

        VirtualMemory virtualMemory = memory.getVirtualMemory();
        appendValue(report, Messages.getMessage("sysinfo.swap.total"), () -> FormatUtil.formatBytes(virtualMemory.getSwapTotal()));
        appendValue(report, Messages.getMessage("sysinfo.swap.used"), () -> FormatUtil.formatBytes(virtualMemory.getSwapUsed()));
        appendValue(report, Messages.getMessage("sysinfo.virtual.max"), () -> FormatUtil.formatBytes(virtualMemory.getVirtualMax()));
        appendValue(report, Messages.getMessage("sysinfo.virtual.in.use"), () -> FormatUtil.formatBytes(virtualMemory.getVirtualInUse()));

        // Module enumeration is guarded as one unit. If it throws partway, the module lines
        // already written stay, and one section-unavailable line follows.
        appendGuarded(report, () -> {
            int moduleIndex = 0;
            for (PhysicalMemory physicalMemory : memory.getPhysicalMemory()) {
                // Post-increment numbers the modules from zero. Each module's header line shows
                // its bank label, or the literal "(bank ?)" when the label is null or blank.
                appendEntry(report, Messages.formatMessage("sysinfo.memory.module", String.valueOf(moduleIndex++)),
                        () -> firstNonBlank(physicalMemory.getBankLabel(), "(bank ?)"));
                // The four extra spaces, after the two that appendValue adds, indent a module's
                // details beneath its header line.
                appendValue(report, "    " + Messages.getMessage("sysinfo.capacity"), () -> FormatUtil.formatBytes(physicalMemory.getCapacity()));
                appendValue(report, "    " + Messages.getMessage("sysinfo.clock.speed"), () -> formatFrequency(physicalMemory.getClockSpeed()));
                appendValue(report, "    " + Messages.getMessage("sysinfo.type"), physicalMemory::getMemoryType);
                appendValue(report, "    " + Messages.getMessage("sysinfo.manufacturer"), physicalMemory::getManufacturer);
                appendValue(report, "    " + Messages.getMessage("sysinfo.part.number"), physicalMemory::getPartNumber);
            }
        });
    }

    /**
     * Lists each graphics card with a numbered header carrying its name, followed by indented
     * vendor, VRAM, device id and version lines.
     */
    private static void appendGraphics(StringBuilder report, HardwareAbstractionLayer hardware) {
        appendSection(report, "🎮  " + Messages.getMessage("sysinfo.section.graphics"));
        appendGuarded(report, () -> {
            int cardIndex = 0;
            for (GraphicsCard graphicsCard : hardware.getGraphicsCards()) {
                appendEntry(report, Messages.formatMessage("sysinfo.card", String.valueOf(cardIndex++)), graphicsCard::getName);
                appendValue(report, "    " + Messages.getMessage("sysinfo.vendor"), graphicsCard::getVendor);
                appendValue(report, "    " + Messages.getMessage("sysinfo.vram"), () -> FormatUtil.formatBytes(graphicsCard.getVRam()));
                appendValue(report, "    " + Messages.getMessage("sysinfo.device.id"), graphicsCard::getDeviceId);
                appendValue(report, "    " + Messages.getMessage("sysinfo.version"), graphicsCard::getVersionInfo);
            }
        });
    }

    /**
     * Lists each display by decoding its EDID block with OSHI's EdidUtil.
     */
    private static void appendDisplays(StringBuilder report, HardwareAbstractionLayer hardware) {
        appendSection(report, "🖼️  " + Messages.getMessage("sysinfo.section.displays"));
        appendGuarded(report, () -> {
            int displayIndex = 0;
            for (Display display : hardware.getDisplays()) {
                // The raw EDID bytes are read once per display and shared by every decoding lambda
                // below.
                byte[] edid = display.getEdid();
                appendEntry(report, Messages.formatMessage("sysinfo.display", String.valueOf(displayIndex++)),
                        () -> EdidUtil.getManufacturerID(edid));
                appendValue(report, "    " + Messages.getMessage("sysinfo.model"), () -> EdidUtil.getModel(edid));
                appendValue(report, "    " + Messages.getMessage("sysinfo.serial"), () -> EdidUtil.getSerialNo(edid));
                appendValue(report, "    " + Messages.getMessage("sysinfo.version"), () -> EdidUtil.getVersion(edid));
                appendValue(report, "    " + Messages.getMessage("sysinfo.digital"), () -> formatYesNo(EdidUtil.isDigital(edid)));
                // The horizontal and vertical sizes in centimetres are passed as two arguments to
                // one message, so the layout of the pair is set by that message.
                appendValue(report, "    " + Messages.getMessage("sysinfo.physical.size"),
                        () -> Messages.formatMessage("sysinfo.physical.size.value",
                                String.valueOf(EdidUtil.getHcm(edid)),
                                String.valueOf(EdidUtil.getVcm(edid))));
                appendValue(report, "    " + Messages.getMessage("sysinfo.preferred.resolution"),
                        () -> EdidUtil.getPreferredResolution(edid));
            }
        });
    }

    /**
     * Lists each physical disk with its details, then one indented partition line for each
     * partition on that disk.
     */
    private static void appendDisks(StringBuilder report, HardwareAbstractionLayer hardware) {
        appendSection(report, "💽  " + Messages.getMessage("sysinfo.section.disks"));
        appendGuarded(report, () -> {
            int diskIndex = 0;
            for (HWDiskStore diskStore : hardware.getDiskStores()) {
                appendEntry(report, Messages.formatMessage("sysinfo.disk", String.valueOf(diskIndex++)), diskStore::getName);
                appendValue(report, "    " + Messages.getMessage("sysinfo.model"), diskStore::getModel);
                appendValue(report, "    " + Messages.getMessage("sysinfo.serial"), diskStore::getSerial);
                appendValue(report, "    " + Messages.getMessage("sysinfo.size"), () -> FormatUtil.formatBytes(diskStore.getSize()));
                appendValue(report, "    " + Messages.getMessage("sysinfo.type"), diskStore::getDiskType);
                // A disk with no partitions simply adds no partition lines.
                for (HWPartition partition : diskStore.getPartitions()) {
                    appendValue(report, "    " + Messages.getMessage("sysinfo.partition"), () -> describePartition(partition));
                }
            }
        });
    }

    /**
     * Builds the partition's one-line summary. For example, a blank identification, the name
     * "sda1", the type "ext4", a size of 1073741824 bytes and the mount point "/" give "sda1
     * [ext4, 1 GiB] @ /".
     */
    private static String describePartition(HWPartition partition) {
        // A null or blank mount point leaves the suffix empty, so unmounted partitions end at the
        // closing bracket.
        String mountPoint = partition.getMountPoint() == null || partition.getMountPoint().isBlank()
                ? ""
                : " @ " + partition.getMountPoint();
        // The identification is preferred, and the partition name is used only when the
        // identification is null or blank.
        return firstNonBlank(partition.getIdentification(), partition.getName())
                + " [" + partition.getType() + ", " + FormatUtil.formatBytes(partition.getSize()) + "]"
                + mountPoint;
    }

    /**
     * Lists each mounted file store reported by the operating system, headed by its volume or,
     * when the volume is blank, its name.
     */
    private static void appendFileStores(StringBuilder report, OperatingSystem operatingSystem) {
        appendSection(report, "🗄️  " + Messages.getMessage("sysinfo.section.file.stores"));
        appendGuarded(report, () -> {
            int storeIndex = 0;
            for (OSFileStore fileStore : operatingSystem.getFileSystem().getFileStores()) {
                appendEntry(report, Messages.formatMessage("sysinfo.volume", String.valueOf(storeIndex++)),
                        () -> firstNonBlank(fileStore.getVolume(), fileStore.getName()));
                appendValue(report, "    " + Messages.getMessage("sysinfo.mount"), fileStore::getMount);
                appendValue(report, "    " + Messages.getMessage("sysinfo.label"), fileStore::getLabel);
                appendValue(report, "    " + Messages.getMessage("sysinfo.type"), fileStore::getType);
                appendValue(report, "    " + Messages.getMessage("sysinfo.total"), () -> FormatUtil.formatBytes(fileStore.getTotalSpace()));
                appendValue(report, "    " + Messages.getMessage("sysinfo.usable"), () -> FormatUtil.formatBytes(fileStore.getUsableSpace()));
            }
        });
    }

    /**
     * Lists each network interface with its addresses, speed, MTU and operational status.
     */
    private static void appendNetwork(StringBuilder report, HardwareAbstractionLayer hardware) {
        appendSection(report, "🌐  " + Messages.getMessage("sysinfo.section.network"));
        appendGuarded(report, () -> {
            int networkIndex = 0;
            for (NetworkIF networkIF : hardware.getNetworkIFs()) {
                appendEntry(report, Messages.formatMessage("sysinfo.interface", String.valueOf(networkIndex++)), networkIF::getName);
                appendValue(report, "    " + Messages.getMessage("sysinfo.display.name"), networkIF::getDisplayName);
                appendValue(report, "    " + Messages.getMessage("sysinfo.mac.address"), networkIF::getMacaddr);
                // A speed of zero or less is shown as unknown. Otherwise FormatUtil.formatValue
                // scales it with decimal prefixes, so 1000000000 becomes "1 Gbps".
                appendValue(report, "    " + Messages.getMessage("sysinfo.speed"),
                        () -> networkIF.getSpeed() > 0 ? FormatUtil.formatValue(networkIF.getSpeed(), "bps") : unknownValue());
                // The labels MTU, IPv4 and IPv6 are written literally rather than taken from
                // Messages.
                appendValue(report, "    MTU", () -> Long.toString(networkIF.getMTU()));
                // The address arrays are comma-joined, and an empty array shows as unknown.
                appendValue(report, "    IPv4", () -> formatList(networkIF.getIPv4addr()));
                appendValue(report, "    IPv6", () -> formatList(networkIF.getIPv6addr()));
                appendValue(report, "    " + Messages.getMessage("sysinfo.status"), () -> String.valueOf(networkIF.getIfOperStatus()));
            }
        });
    }

    /**
     * Lists each sound card with its name, codec and driver version.
     */
    private static void appendSound(StringBuilder report, HardwareAbstractionLayer hardware) {
        appendSection(report, "🔊  " + Messages.getMessage("sysinfo.section.sound"));
        appendGuarded(report, () -> {
            int cardIndex = 0;
            for (SoundCard soundCard : hardware.getSoundCards()) {
                appendEntry(report, Messages.formatMessage("sysinfo.card", String.valueOf(cardIndex++)), soundCard::getName);
                appendValue(report, "    " + Messages.getMessage("sysinfo.codec"), soundCard::getCodec);
                appendValue(report, "    " + Messages.getMessage("sysinfo.driver.version"), soundCard::getDriverVersion);
            }
        });
    }

    /**
     * Lists each power source, such as a battery, with its charge and charging state.
     */
    private static void appendPower(StringBuilder report, HardwareAbstractionLayer hardware) {
        appendSection(report, "🔋  " + Messages.getMessage("sysinfo.section.power"));
        appendGuarded(report, () -> {
            int powerSourceIndex = 0;
            for (PowerSource powerSource : hardware.getPowerSources()) {
                appendEntry(report, Messages.formatMessage("sysinfo.source", String.valueOf(powerSourceIndex++)), powerSource::getName);
                appendValue(report, "    " + Messages.getMessage("sysinfo.remaining.capacity"),
                        () -> formatPercent(powerSource.getRemainingCapacityPercent()));
                appendValue(report, "    " + Messages.getMessage("sysinfo.charging"), () -> formatYesNo(powerSource.isCharging()));
                appendValue(report, "    " + Messages.getMessage("sysinfo.discharging"), () -> formatYesNo(powerSource.isDischarging()));
                appendValue(report, "    " + Messages.getMessage("sysinfo.on.ac.power"), () -> formatYesNo(powerSource.isPowerOnLine()));
                appendValue(report, "    " + Messages.getMessage("sysinfo.time.remaining"), () -> formatDuration(powerSource.getTimeRemainingEstimated()));
            }
        });
    }

    /**
     * Reads CPU temperature, CPU voltage and fan speeds from one Sensors object; readings of zero
     * or less are treated as absent.
     */
    private static void appendSensors(StringBuilder report, HardwareAbstractionLayer hardware) {
        appendSection(report, "🌡️  " + Messages.getMessage("sysinfo.section.sensors"));
        Sensors sensors = hardware.getSensors();
        appendValue(report, Messages.getMessage("sysinfo.cpu.temperature"), () -> {
            double temperature = sensors.getCpuTemperature();
            // Formatted to one decimal place, so 45.27 becomes "45.3 °C". String.format uses the
            // default locale, so the decimal mark can be a comma.
            return temperature > 0 ? String.format("%.1f °C", temperature) : unknownValue();
        });
        appendValue(report, Messages.getMessage("sysinfo.cpu.voltage"), () -> {
            double voltage = sensors.getCpuVoltage();
            return voltage > 0 ? String.format("%.2f V", voltage) : unknownValue();
        });
        appendValue(report, Messages.getMessage("sysinfo.fan.speeds"), () -> {
            // A null or empty fan array shows as unknown. Otherwise each speed goes through the
            // sysinfo.fan.rpm message, and the results are joined with ", ".
            int[] fanSpeeds = sensors.getFanSpeeds();
            if (fanSpeeds == null || fanSpeeds.length == 0) {
                return unknownValue();
            }
            StringBuilder formattedFanSpeeds = new StringBuilder();
            for (int fanSpeed : fanSpeeds) {
                // A separator is added before every fan except the first, so the text has no
                // leading or trailing comma.
                if (formattedFanSpeeds.length() > 0) {
                    formattedFanSpeeds.append(", ");
                }
                formattedFanSpeeds.append(Messages.formatMessage("sysinfo.fan.rpm", String.valueOf(fanSpeed)));
            }
            return formattedFanSpeeds.toString();
        });
    }

    /**
     * The leading separator, after the previous line's own line ending, leaves a blank line before
     * each section title.
     */
    private static void appendSection(StringBuilder report, String title) {
        report.append(LINE_SEPARATOR).append(title).append(LINE_SEPARATOR);
    }

    /**
     * Writes the numbered header of a list item. Its output is identical to appendValue, and the
     * separate name only marks where each device begins.
     */
    private static void appendEntry(StringBuilder report, String label, Supplier<String> supplier) {
        appendValue(report, label, supplier);
    }

    /**
     * Writes one "  label: value" line. The value comes from calling the supplier inside a guard,
     * so every failure or missing value still yields a line.
     */
    private static void appendValue(StringBuilder report, String label, Supplier<String> supplier) {
        String value;
        try {
            String supplied = supplier.get();
            // Null or blank results become the unknown text, and other results are trimmed, so
            // padded strings from the platform do not misalign the report.
            value = supplied == null || supplied.isBlank() ? unknownValue() : supplied.trim();
        } catch (RuntimeException | LinkageError ex) {
            value = unknownValue();
        }
        report.append("  ").append(label).append(": ").append(value).append(LINE_SEPARATOR);
    }

    /**
     * Runs a whole list section. A failure while enumerating devices replaces the rest of that
     * section with one indented unavailable line, and later sections still run.
     */
    private static void appendGuarded(StringBuilder report, Runnable sectionRenderer) {
        try {
            sectionRenderer.run();
        } catch (RuntimeException | LinkageError ex) {
            report.append("  ")
                    .append(Messages.formatMessage("sysinfo.section.unavailable", describeError(ex)))
                    .append(LINE_SEPARATOR);
        }
    }

    /**
     * Returns the supplier's result, or null when it throws a runtime exception or linkage error,
     * so callers must handle null.
     */
    private static <T> T getOrNull(Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static String formatList(String[] values) {
        if (values == null || values.length == 0) {
            return unknownValue();
        }
        return String.join(", ", values);
    }

    /**
     * Values of zero or less are treated as not reported. Positive values use
     * FormatUtil.formatHertz, so 3600000000 renders as "3.6 GHz".
     */
    private static String formatFrequency(long hertz) {
        return hertz > 0 ? FormatUtil.formatHertz(hertz) : unknownValue();
    }

    /**
     * Multiplies the fraction by 100 and rounds to a whole number; no range check is made, so
     * values outside 0 to 1 print as they come.
     */
    private static String formatPercent(double fraction) {
        return String.format("%.0f%%", fraction * 100.0);
    }

    // Negative estimates mark an unlimited supply (below -1.5) or a pending calculation.
    private static String formatDuration(double seconds) {
        // For example, -2.0 is reported as unlimited and -1.0 as calculating.
        if (seconds < -1.5) {
            return Messages.getMessage("sysinfo.unlimited");
        }
        if (seconds < 0) {
            return Messages.getMessage("sysinfo.calculating");
        }
        // The cast truncates toward zero, so 5400.9 seconds is formatted as 5400.
        return FormatUtil.formatElapsedSecs((long) seconds);
    }

    /**
     * Maps a boolean to the shared localized yes or no text.
     */
    private static String formatYesNo(boolean value) {
        return value ? Messages.getMessage("common.yes") : Messages.getMessage("common.no");
    }

    /**
     * The single placeholder used for every missing, blank, non-positive or failed value.
     */
    private static String unknownValue() {
        return Messages.getMessage("sysinfo.unknown");
    }

    /**
     * Only the candidate is checked; the fallback is returned as given, even when it is null or
     * blank.
     */
    private static String firstNonBlank(String candidate, String fallback) {
        return candidate == null || candidate.isBlank() ? fallback : candidate;
    }

    /**
     * Uses the throwable's message, or its simple class name when the message is null, so an
     * exception with no message still produces a readable reason such as "NullPointerException".
     */
    private static String describeError(Throwable throwable) {
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }
}
