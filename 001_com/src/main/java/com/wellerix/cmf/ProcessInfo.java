/*
 * Reads CPU time, major page faults and peak memory for a process from Linux /proc, using the stat
 * and status files in that process's directory. All parsing happens once in the constructor; the
 * getters return the stored strings. A file that cannot be read is logged, and its fields stay
 * null. printResults logs four of the values as measurement elements.
 */
package com.wellerix.cmf;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessInfo {

  private static Logger LOG = LoggerFactory.getLogger(ProcessInfo.class);

  private static final String MEASUREMENT_PLOTS_FORMAT = "<measurement><name>%s</name><value>%s</value></measurement>";

  public static ProcessInfo getCurrentProcessInfo() {
    // /proc/self resolves to whichever process opens it, which is the current JVM.
    return new ProcessInfo("/proc/self");
  }

  public static ProcessInfo getOtherProcessInfo(int pid) {
    return new ProcessInfo(String.format("/proc/%d", pid));
  }

  private String userCPU;
  private String systemCPU;
  private String peakVmUsage;
  private String highWaterMark;
  private String numMajorFaults;

  private ProcessInfo(String pathToDirectory) {
    String pathToStatFile = String.format("%s/stat", pathToDirectory);
    String pathToStatusFile = String.format("%s/status", pathToDirectory);
    try {
      // The stat file is a single line of fields separated by spaces.
      String statInfo = Files.readFirstLine(new File(pathToStatFile), Charsets.ISO_8859_1);
      String[] statParts = StringUtils.split(statInfo);
      // Zero-based indexes 11, 13 and 14 are the majflt, utime and stime fields of proc(5). The
      // CPU values are in clock ticks.
      numMajorFaults = statParts[11];
      userCPU = statParts[13];
      systemCPU = statParts[14];
    } catch (IOException e) {
      LOG.warn("IO Exception", e);
    }
    try {
      List<String> statusInfo = Files.readLines(new File(pathToStatusFile), Charsets.ISO_8859_1);
      for (String line : statusInfo) {
        String[] parts = StringUtils.split(line, ':');
        String key = parts[0];
        // Status lines look like "VmPeak:    123456 kB", so the unit is dropped and spaces
        // stripped, leaving "123456" in kilobytes.
        String value = StringUtils.strip(StringUtils.removeEndIgnoreCase(parts[1], "kB"));
        if ("VmHWM".equals(key)) {
          highWaterMark = value;
        } else if ("VmPeak".equals(key)) {
          peakVmUsage = value;
        }
      }
    } catch (IOException e) {
      LOG.warn("IO Exception", e);
    }
  }

  public String getUserCPU() {
    return userCPU;
  }

  public String getSystemCPU() {
    return systemCPU;
  }

  public String getPeakVMUsage() {
    return peakVmUsage;
  }

  public String getHighWaterMark() {
    return highWaterMark;
  }

  public String getNumMajorFaults() {
    return numMajorFaults;
  }

  /**
   * Fields that failed to load are printed as the text "null" by String.format. The major fault
   * count is not printed.
   */
  public void printResults() {
    LOG.info(String.format(MEASUREMENT_PLOTS_FORMAT, "User CPU", getUserCPU()));
    LOG.info(String.format(MEASUREMENT_PLOTS_FORMAT, "System CPU", getSystemCPU()));
    LOG.info(String.format(MEASUREMENT_PLOTS_FORMAT, "Peak VM Size", getPeakVMUsage()));
    LOG.info(String.format(MEASUREMENT_PLOTS_FORMAT, "Peak RAM Usage", getHighWaterMark()));
  }

}
