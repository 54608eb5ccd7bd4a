// Stand-in for libVLC's VLCUtil (org.videolan.libvlc.util): the CPU facts the player picks its
// decoder from, read from the ABIs, /proc/cpuinfo and cpufreq. The stand-in engine needs no
// particular CPU.
package org.videolan.libvlc.util;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class VLCUtil {
    public static class MachineSpecs {
        public boolean hasArmV6;
        public boolean hasArmV7;
        public boolean hasMips;
        /** MHz, -1 when unknown. */
        public float frequency = -1;
        public float bogoMIPS = -1;
        public int processors;
    }

    /**
     * Always true here, whatever the device; libVLC's own check inspects the CPU against the
     * library's ABI and can report the CPU as unsupported.
     */
    public static boolean hasCompatibleCPU(Context context) {
        return true;
    }

    /** Null when /proc/cpuinfo cannot be read. */
    public static MachineSpecs getMachineSpecs() {
        MachineSpecs specs = new MachineSpecs();
        List<String> abis = Arrays.asList(Build.SUPPORTED_ABIS);
        specs.hasArmV7 = abis.contains("armeabi-v7a") || abis.contains("arm64-v8a");
        specs.hasArmV6 = specs.hasArmV7 || abis.contains("armeabi");
        specs.hasMips = abis.contains("mips") || abis.contains("mips64");
        specs.processors = Runtime.getRuntime().availableProcessors();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                int colon = line.indexOf(':');
                String key = colon > 0 ? line.substring(0, colon).trim().toLowerCase() : "";
                if (specs.bogoMIPS < 0 && key.equals("bogomips"))
                    specs.bogoMIPS = Float.parseFloat(line.substring(colon + 1).trim());
                else if (specs.frequency < 0 && key.equals("cpu mhz"))
                    specs.frequency = Float.parseFloat(line.substring(colon + 1).trim());
            }
        } catch (IOException e) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            specs.frequency = Float.parseFloat(reader.readLine().trim()) / 1000;
        } catch (IOException | NullPointerException e) {
            // keep the frequency from cpuinfo
        }
        return specs;
    }
}
