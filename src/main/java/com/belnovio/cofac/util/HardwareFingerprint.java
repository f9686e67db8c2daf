/*
 * Builds two identification strings for the current Windows machine by running external commands
 * and reading their text output, then caches each in a static field. The command names and
 * arguments are stored as Base64 text and decoded just before use, and on any other operating
 * system both methods throw with a decoded message. getDashedId keeps a nine-character slice
 * around the last dash of one command's output, and getFingerprint runs five more queries and
 * joins their answers with that slice, using '|' between fields.
 */
package com.belnovio.cofac.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;

public class HardwareFingerprint {

    /**
     * Stays null until getDashedId succeeds, so a failed call leaves it null and the next call
     * runs the command again.
     */
    private static String dashedId;
    /**
     * Set only after all five queries and getDashedId succeed; any exception leaves it null, so
     * the next call repeats every command.
     */
    private static String fingerprint;

    public static String getDashedId() {
        if (dashedId == null) {
            ProcessBuilder processBuilder = new ProcessBuilder();
            // The check uses the lowercased os.name prefix, so every Windows version takes this
            // branch.
            if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
                processBuilder.command(
                        new String(Base64.getDecoder().decode("Y21kLmV4ZQ==")),
                        new String(Base64.getDecoder().decode("L2Mgdm9sIEM6")));
            } else {
                throw new RuntimeException(
                        new String(Base64.getDecoder().decode("RWwgc2lzdGVtYSBvcGVyYXRpdm8gbm8gZXMgc29wb3J0YWRvIHBvciBDb0ZhYw==")));
            }

            try {
                Process process = processBuilder.start();
                // Standard output is read to the end before waitFor, so the child does not block
                // on a full pipe; lines are joined with no separator between them.
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                StringBuilder output = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    output.append(line);
                }
                int exitCode = process.waitFor();
                if (exitCode != 0) {
                    // A non-zero exit code turns the command's error output into the exception
                    // message instead of keeping partial output.
                    String errorMessage = IOUtils.toString(process.getErrorStream());
                    throw new RuntimeException(errorMessage);
                }
                dashedId = output.toString();
                // Keeps the four characters before the last dash, the dash and the four after it
                dashedId = dashedId.substring(
                        dashedId.lastIndexOf('-') - 4, dashedId.lastIndexOf('-') + 5);

            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        return dashedId;
    }

    public static String getFingerprint() {
        if (fingerprint == null) {
            if (!System.getProperty("os.name").toLowerCase().startsWith("windows")) {
                throw new RuntimeException(
                        new String(Base64.getDecoder().decode("RWwgc2lzdGVtYSBvcGVyYXRpdm8gbm8gZXMgc29wb3J0YWRvIHBvciBDb0ZhYw==")));
            }
            final String launcher = new String(Base64.getDecoder().decode("Y21kLmV4ZQ=="));
            final String launcherOption = new String(Base64.getDecoder().decode("L2M="));
            final String queryTool = new String(Base64.getDecoder().decode("d21pYw=="));
            final String singleSource = new String(Base64.getDecoder().decode("Y3Nwcm9kdWN0"));
            final String pairedSource = new String(Base64.getDecoder().decode("Ymlvcw=="));
            final String filteredSource = new String(Base64.getDecoder().decode("ZGlza2RyaXZl"));
            final String filterKeyword = new String(Base64.getDecoder().decode("d2hlcmU="));
            final String filterClause = new String(Base64.getDecoder().decode("ZGV2aWNlaWQ9J1xcXFwuXFxQSFlTSUNBTERSSVZFMCc="));
            final String propertyKeyword = new String(Base64.getDecoder().decode("Z2V0"));
            final String pairedSourceProperty = new String(Base64.getDecoder().decode("bWFudWZhY3R1cmVy"));
            final String singleSourceProperty = new String(Base64.getDecoder().decode("bmFtZQ=="));
            final String filteredSourceProperty = new String(Base64.getDecoder().decode("bW9kZWw="));
            final String sharedProperty = new String(Base64.getDecoder().decode("c2VyaWFsbnVtYmVy"));
            final String emptyMarker = new String(Base64.getDecoder().decode("X2VtcHR5Xw=="));

            // Runs one command, keeps its trimmed non-blank lines and returns the second one,
            // treating the first as a header. For the lines "Header", "" and "  ABC123  " it
            // returns "ABC123", and with fewer than two such lines it returns the decoded empty
            // marker.
            Function<List, String> execute = (List c) -> {
                ProcessBuilder processBuilder = new ProcessBuilder();
                processBuilder.command(c);
                try {
                    Process process = processBuilder.start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    List<String> output = new ArrayList<>();
                    while ((line = reader.readLine()) != null) {
                        if (line.trim().length() > 0) {
                            output.add(line.trim());
                        }
                    }
                    int exitCode = process.waitFor();
                    if (exitCode != 0) {
                        String errorMessage = IOUtils.toString(process.getErrorStream());
                        // A failed exit raises an AssertionError carrying the error output; it is
                        // rethrown unchanged, while other failures such as an I/O error are
                        // wrapped in RuntimeException.
                        throw new AssertionError(errorMessage);
                    } else if (output.size() <= 1) {
                        // Sin salida
                        return emptyMarker;
                    }
                    return output.get(1);
                } catch (AssertionError ae) {
                    throw ae;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            };

            // The five queries run in a fixed order that sets the position of each field; two
            // pairs ask the same shared property of different sources, so changing this order
            // changes every stored fingerprint.
            String pairedSourceValue = execute.apply(Arrays.asList(launcher, launcherOption, queryTool, pairedSource, propertyKeyword, pairedSourceProperty));
            String pairedSourceSharedValue = execute.apply(Arrays.asList(launcher, launcherOption, queryTool, pairedSource, propertyKeyword, sharedProperty));
            String filteredSourceValue = execute.apply(Arrays.asList(launcher, launcherOption, queryTool, filteredSource, filterKeyword, filterClause, propertyKeyword, filteredSourceProperty));
            String filteredSourceSharedValue = execute.apply(Arrays.asList(launcher, launcherOption, queryTool, filteredSource, filterKeyword, filterClause, propertyKeyword, sharedProperty));
            String singleSourceValue = execute.apply(Arrays.asList(launcher, launcherOption, queryTool, singleSource, propertyKeyword, singleSourceProperty));
            // getDashedId may run its own command here if it has not been cached yet, and its
            // slice becomes the last field.
            String id = HardwareFingerprint.getDashedId();
            // The result has six fields joined by '|', for example "a|b|c|d|e|1A2B-3C4D", and a
            // query with no answer contributes the empty marker in its place.
            fingerprint = new StringBuilder()
                    .append(pairedSourceValue)
                    .append('|')
                    .append(pairedSourceSharedValue)
                    .append('|')
                    .append(filteredSourceValue)
                    .append('|')
                    .append(filteredSourceSharedValue)
                    .append('|')
                    .append(singleSourceValue)
                    .append('|')
                    .append(id)
                    .toString();
        }
        return fingerprint;
    }

}
