package com.belnovio.cofac.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

public class SystemIdentifiers {
    private static String osId;

    private static String pcId;

    public static void printIdentifiers(String[] args) {
        if (args == null || args.length == 0) {
            return;
        }

        boolean osid = args[0].equals("osid") || (args.length > 1 && args[1].equals("osid"));
        boolean pcid = args[0].equals("pcid") || (args.length > 1 && args[1].equals("pcid"));

        if (osid || pcid) {
            System.out.println("tech: " + detectMode());
        }

        if (osid) {
            try {
                LocalTime startTime = LocalTime.now();
                System.out.println("osid: " + SystemIdentifiers.getOsId());
                System.out.println("Time: " + ChronoUnit.MILLIS.between(startTime, LocalTime.now()));
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(-1);
            }
        }

        if (pcid) {
            try {
                LocalTime startTime = LocalTime.now();
                System.out.println("pcid: " + SystemIdentifiers.getPcId());
                System.out.println("Time: " + ChronoUnit.MILLIS.between(startTime, LocalTime.now()));
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(-1);
            }
        }
    }

    private static int parseIntOrZero(String version) {
        int result = 0;

        if (version != null && version.trim().length() > 0) {
            try {
                result = Integer.parseInt(version.trim());
            } catch (NumberFormatException e) {
            }
        }

        return result;
    }

    // Prueba varias opciones en orden y devuelve el número de la primera que
    // responde.
    private static int detectMode() {
        String result = null;

        try {
            result = readFirstLine(false,
                    "");
        } catch (RuntimeException e) {
            System.err.println("Error: " + e.getMessage());
        }

        int major = parseIntOrZero(result);
        if (result != null && major >= 5) {
            try {
                result = readFirstLine(false,
                        "");
                if (result != null) {
                    return 1;
                }
            } catch (RuntimeException e) {
                System.err.println("Error: " + e.getMessage());
            }

            try {
                result = readFirstLine(false,
                        "");
                if (result != null) {
                    return 2;
                }
            } catch (RuntimeException e) {
                System.err.println("Error: " + e.getMessage());
            }
        }

        try {
            result = readSecondLine("",
                    "", "", "");
            if (!result.equals(fallbackValue())) {
                return 3;
            }
        } catch (RuntimeException e) {
            System.err.println("Error: " + e.getMessage());
        }

        throw new RuntimeException(new String(
                java.util.Base64.getDecoder().decode("V2luZG93cyBSZXBvc2l0b3J5IFByb2JsZW0=")));
    }

    public static synchronized String getOsId() {
        if (osId == null) {
            if (!System.getProperty("os.name").toLowerCase().startsWith("windows")) {
                throw new RuntimeException(new String(java.util.Base64.getDecoder().decode(
                        "RWwgc2lzdGVtYSBvcGVyYXRpdm8gbm8gZXMgc29wb3J0YWRvIHBvciBDb0ZhYw==")));
            }

            switch (detectMode()) {
                case 1:
                    osId = readFirstLine(true,
                            "");
                    osId = osId.substring(0, 4) + "-" + osId.substring(4);
                    break;
                case 2:
                    osId = readFirstLine(true,
                            "");
                    osId = osId.substring(0, 4) + "-" + osId.substring(4);
                    break;
                default:
                    osId = readSecondLine("",
                            ""
                    );
                    osId = osId.substring(osId.lastIndexOf('-') - 4,
                            osId.lastIndexOf('-') + 5);
                    break;
            }
        }

        return osId;
    }

    public static synchronized String getPcId() {
        if (pcId == null) {
            if (!System.getProperty("os.name").toLowerCase().startsWith("windows")) {
                throw new RuntimeException(new String(java.util.Base64.getDecoder().decode(
                        "RWwgc2lzdGVtYSBvcGVyYXRpdm8gbm8gZXMgc29wb3J0YWRvIHBvciBDb0ZhYw==")));
            }

            StringBuilder result = new StringBuilder();
            switch (detectMode()) {
                case 1:
                    result.append(readFirstLine(true,
                            ""));
                    result.append('|');

                    result.append(readFirstLine(true,
                            ""));
                    result.append('|');

                    result.append(readFirstLine(true,
                            ""));
                    result.append('|');

                    result.append(readFirstLine(true,
                            ""));
                    result.append('|');

                    result.append(readFirstLine(true,
                            ""));
                    result.append('|');
                    break;

                case 2:
                    result.append(readFirstLine(true,
                            ""));
                    result.append('|');

                    result.append(readFirstLine(true,
                            ""));
                    result.append('|');

                    result.append(readFirstLine(true,
                            ""));
                    result.append('|');

                    result.append(readFirstLine(true,
                            ""));
                    result.append('|');

                    result.append(readFirstLine(true,
                            ""));
                    result.append('|');
                    break;

                default:
                    result.append(readSecondLine("",
                            "", "", ""));
                    result.append('|');

                    result.append(readSecondLine("",
                            "", "", ""));
                    result.append('|');

                    result.append(readSecondLine("",
                            "",
                            "",
                            "",
                            "", ""));
                    result.append('|');

                    result.append(readSecondLine("",
                            "",
                            "",
                            "",
                            "", ""));
                    result.append('|');

                    result.append(readSecondLine("",
                            "", "", ""));
                    result.append('|');
            }

            result.append(getOsId());
            pcId = result.toString();
        }

        return pcId;
    }

    private static String readFirstLine(boolean useFallback, String script) {
        try {
            List<String> command = Arrays.asList(
                    "cG93ZXJzaGVsbC5leGU=",
                    "LUNvbW1hbmQ=",
                    script).stream().map(s -> new String(java.util.Base64.getDecoder().decode(s)))
                    .collect(Collectors.toList());

            Process proc = new ProcessBuilder(command).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            proc.getOutputStream().close();

            String line = reader.readLine();
            int exitCode = proc.waitFor();
            if (line == null || line.trim().length() <= 0) {
                if (exitCode != 0) {
                    String errorMessage = IOUtils.toString(proc.getErrorStream());
                    throw new RuntimeException(String.format("[%s], %s", exitCode, errorMessage));
                }

                return (useFallback) ? fallbackValue() : null;
            } else {
                return line.trim();
            }
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private static String readSecondLine(String... args) {
        try {
            List<String> command = new ArrayList<>();
            command.add("Y21kLmV4ZQ==");
            command.add("L2M=");
            command.addAll(Arrays.asList(args));

            command = command.stream().map(s -> new String(java.util.Base64.getDecoder().decode(s)))
                    .collect(Collectors.toList());

            Process proc = new ProcessBuilder(command).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line = null;
            List<String> result = new ArrayList<>();
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    result.add(line.trim());
                }
            }

            int exitCode = proc.waitFor();
            if (result.size() > 1) {
                return result.get(1);
            } else if (exitCode != 0) {
                String errorMessage = IOUtils.toString(proc.getErrorStream());
                throw new RuntimeException(String.format("[%s], %s", exitCode, errorMessage));
            } else {
                return fallbackValue();
            }
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private static String fallbackValue() {
        return new String(java.util.Base64.getDecoder().decode("X2VtcHR5Xw=="));
    }
}
