/*
 * Static helpers for path splitting, readable sizes and durations, MD5, SHA-256 and SHA-1 file
 * digests as hex, MIME lookup, opening links with a fallback, error-code messages and running a
 * command. The class keeps no state beyond the TAG constant, which other classes such as Settings
 * also log with. Failures are handled per helper: the digest helpers mostly return null, execCMD
 * returns what it gathered, and testSHA1 rethrows read errors.
 */
package com.drarilia.dda;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * Log tag shared across the app, including Settings.
     */
    public final static String TAG = "deCicci";

    /**
     * Splits at the last slash: /a/b.txt gives [b.txt, /a], and a path ending in / gives an empty
     * file name. With no slash, lastIndexOf is -1 and substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    public static List<String> extractFileNameNParentDir(String fullPath) {

        List<String> output = new ArrayList<String>();
        String fileName = fullPath.substring(fullPath.lastIndexOf("/")+1);
        String upDir = fullPath.substring(0, fullPath.lastIndexOf("/"));
        output.add(fileName);
        output.add(upDir);

        return output;
    }

    /**
     * Returns the text after the last slash, so dir/song.mp3 gives song.mp3. With no slash it
     * returns null rather than the input.
     */
    public static String extractFileName(String input) {
        String output = null;

        if (input.contains("/")) {
            output = input.substring(input.lastIndexOf("/")+1);
        }

        return (output);
    }

    /**
     * Divides by 1024 while the value exceeds 1024, stopping at gigabytes: 1572864 bytes is 1536
     * KB, then 1.5 MB. Values under 1 KB still use KB, so 512 bytes gives 0.5. Double.toString
     * drops trailing zeros, so 1.50 prints as 1.5.
     */
    public static String byteSizeToDimensionedString(long size, Context ctn) {
        String dimension = ctn.getString(R.string.kylobyte);
        double roundSize = size/1024.0;
        if (roundSize > 1024) {
            dimension = ctn.getString(R.string.megabyte);
            roundSize /= 1024;
            if (roundSize > 1024) {
                dimension = ctn.getString(R.string.gigabyte);
                roundSize /= 1024;
            }
        }
        roundSize = round(roundSize, 2);
        return Double.toString(roundSize) + " " + dimension;
    }

    /**
     * new BigDecimal(double) keeps the exact binary value before rounding half up, so 2.675,
     * stored slightly lower, becomes 2.67. Negative places throw IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * ms is the vibration length in milliseconds; the app needs the VIBRATE permission for this
     * call.
     */
    public static void vibrate(Context ctn, int ms) {
        Vibrator v = (Vibrator) ctn.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(ms);
    }

    /**
     * Accepts any string starting with http or ftp; the https prefix is already covered by http. A
     * null link throws on the first equals call.
     */
    public static boolean isGoodLink(String link) {
        if (link.equals("") || link.equals(" ") || !(link.startsWith("http") || link.startsWith("https") || link.startsWith("ftp"))) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Streams the file through MD5 in 1024-byte reads until read returns -1 and gives 32
     * upper-case hex digits. Any exception, including a missing file, yields null, and an opened
     * stream is closed in the finally block.
     */
    public static String fileToMD5(String filePath) {
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;

            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            }

            byte [] md5Bytes = digest.digest();

            return convertHashToString(md5Bytes);

        }
        catch (Exception e) {
            return null;
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception e) { }
            }
        }
    }

    /**
     * Adding 0x100 makes each byte three hex digits and substring(1) keeps the last two, so 0x0a
     * becomes 10a, then 0a, preserving the leading zero.
     */
    private static String convertHashToString(byte[] md5Bytes) {
        String returnVal = "";

        for (int i = 0; i < md5Bytes.length; i++) {
            returnVal += Integer.toString(( md5Bytes[i] & 0xff ) + 0x100, 16).substring(1);
        }

        return returnVal.toUpperCase();
    }

    /**
     * Hashes file.length() bytes, measured once at the start, in chunks of at most 16384; a
     * 40000-byte file is read as 16384, 16384 and 7232. Returns 64 lower-case hex digits, or null
     * after printing the stack trace for a missing file, missing algorithm or I/O error.
     */
    public static String SHA256Sum(String fileName) {

        String hexDigest = null;

        try {

            RandomAccessFile file = new RandomAccessFile(fileName, "r");

            long startTime = System.nanoTime();
            MessageDigest hashSum = MessageDigest.getInstance("SHA-256");

            byte[] buffer = new byte[16384];
            long read = 0;

            // Calculate the hash of the whole file
            long offset = file.length();
            int unitsize;
            while (read < offset) {
                unitsize = (int) (((offset - read) >= 16384) ? 16384 : (offset - read));
                file.read(buffer, 0, unitsize);
                hashSum.update(buffer, 0, unitsize);
                read += unitsize;
            }

            file.close();

            byte[] bs = new byte[hashSum.getDigestLength()];
            byte[] partialHash = hashSum.digest();

            long endTime = System.nanoTime();

            // Elapsed hashing time is logged in nanoseconds.
            Log.i(TAG, "SHA256 time: " + (endTime - startTime));

            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < partialHash.length; i++) {
                sb.append(Integer.toString((partialHash[i] & 0xff) + 0x100, 16).substring(1));
            }

            hexDigest = sb.toString();

            return hexDigest;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return hexDigest;
    }

    /**
     * Hashes with SHA-1 in 8192-byte reads, logs the result and returns 40 lower-case hex digits.
     * A missing algorithm or file is logged and gives null, while a read failure is rethrown as
     * RuntimeException.
     */
    public static String testSHA1(File file) {
        MessageDigest digest = null;
        InputStream is = null;

        try {
            digest = MessageDigest.getInstance("SHA1");
        }
        catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting Digest", e);
            return null;
        }

        try {
            is = new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read = 0;
        try {
            while( (read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 makes the digest a positive number, but leading zero bytes vanish, so a
            // digest starting 00ab yields only 38 digits. The format pads on the left with spaces,
            // which become zeros to restore 40.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // Fill to 40 chars
            output = String.format("%40s", output).replace(' ', '0');
            Log.i(TAG, "Generated: " + output);
            return output;
        }
        catch(IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        }
        finally {
            try {
                is.close();
            }
            catch(IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
    }

    /**
     * Content URIs are resolved by the ContentResolver; all others go by the URL's file extension,
     * lower-cased before lookup. Returns null for an unknown type, and a URI without a scheme
     * makes getScheme null, so the equals call throws.
     */
    public static String getMimeType(Uri uri, Context c) {
        String mimeType = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = c.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Starts the first URI, and only if no activity handles it starts the second. If neither has a
     * handler, the second ActivityNotFoundException reaches the caller; openLinkCustom below works
     * the same way.
     */
    public static void openLink(Context c, String playLink, String fullLink) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(playLink));
        try {
            c.startActivity(browserIntent);
        }
        catch (ActivityNotFoundException e) {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fullLink)));
        }
    }

    public static void openLinkCustom(Context c, String market, String full) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(market));
        try {
            c.startActivity(browserIntent);
        }
        catch (ActivityNotFoundException e) {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(full)));
        }

    }

    /**
     * Decodes only %28, %29 and %20 into (, ) and a space; other percent escapes stay as they are.
     */
    public static String improveTitleString(String input) {

        String elaboration = input;

        elaboration = elaboration.replaceAll("%28","(").replaceAll("%29",")").replaceAll("%20"," ");

        return elaboration;
    }

    /**
     * dateFormat uses the android.text.format.DateFormat pattern letters, for example dd/MM/yyyy.
     */
    public static String convertDate(long dateInMilliseconds, String dateFormat) {
        return DateFormat.format(dateFormat, dateInMilliseconds).toString();
    }

    /**
     * Breaks secs into units with 4-week months and 12-month years, or 336 days, then shows only
     * the largest units. 3725 gives 1 hour, 2 minutes and 5 seconds, with no space between number
     * and unit in that branch. 90000 gives 25 hours, so "1 days 1 hours " with a trailing space.
     * Zero or negative input returns "".
     */
    public static String secondToTime(long secs, Context ctx) {

        long seconds = 0, minutes = 0, hours = 0, days = 0, weeks = 0, months = 0, years = 0;
        String result = "";

        if (secs > 0) {

            if (secs < 60) {
                result = Long.toString(secs) + ctx.getString(R.string.seconds);
            }
            else {
                seconds = mod(secs,60);
                minutes = secs/60;

                if (minutes >= 60) {
                    hours = minutes/60;
                    minutes = mod(minutes, 60);
                }

                if (hours >= 24) {
                    days = hours/24;
                    hours = mod(hours, 24);
                }

                if (days >= 7) {
                    weeks = days/7;
                    days = mod(days, 7);
                }

                if (weeks >= 4) {
                    months = weeks/4;
                    weeks = mod(weeks, 4);
                }

                if (months >= 12) {
                    years = months/12;
                    months = mod(months, 12);
                }

                // Create string for display

                // So long it must show in years-months-weeks format
                if (years > 0 || months > 0 || weeks > 0) {
                    // If there are years or months, show years, months and weeks
                    if (years > 0 || months > 0) {
                        // With years or months present, days and smaller units are not shown.
                        if (years > 0) {
                            result = Long.toString(years) + " " + ctx.getString(R.string.years) + " ";
                        }
                        if (months > 0) {
                            result += Long.toString(months) + " " + ctx.getString(R.string.months) + " ";
                        }
                        if (weeks > 0) {
                            result += Long.toString(weeks) + " " + ctx.getString(R.string.weeks) + " ";
                        }
                    }
                    else {
                        // Weeks alone are followed by days, with an extra space before the day
                        // count.
                        if (weeks > 0) {
                            result += Long.toString(weeks) + " " + ctx.getString(R.string.weeks) + " ";
                        }
                        if (days > 0) {
                            result += " " + Long.toString(days) + " " + ctx.getString(R.string.days);
                        }
                    }
                }
                else if (days > 0) {
                    // Days are shown with hours only; minutes and seconds are dropped.
                    result = Long.toString(days) + " " + ctx.getString(R.string.days) + " ";
                    if (hours > 0) {
                        result += Long.toString(hours) + " " + ctx.getString(R.string.hours) + " ";
                    }
                }
                else {
                    if (hours > 0) {
                        result = Long.toString(hours) + ctx.getString(R.string.hours) + " ";
                    }
                    if (minutes > 0) {
                        result += Long.toString(minutes) + ctx.getString(R.string.minutes) + " ";
                    }
                    if (seconds > 0) {
                        result += Long.toString(seconds) + ctx.getString(R.string.seconds);
                    }
                }

            }

        }

        return result;

    }

    /**
     * Maps codes 0 to 9 to error message strings; any other code returns null.
     */
    public static String errCodeToString(int code, Context c) {
        String res = null;

        switch (code) {

            case 0:
                res = c.getString(R.string.err_internal_server_error);
                break;
            case 1:
                res = c.getString(R.string.err_forbidden);
                break;
            case 2:
                res = c.getString(R.string.err_unauthorized);
                break;
            case 3:
                res = c.getString(R.string.err_not_found);
                break;
            case 4:
                res = c.getString(R.string.err_url_malformed);
                break;
            case 5:
                res = c.getString(R.string.err_protocol_error);
                break;
            case 6:
                res = c.getString(R.string.err_bad_gateway);
                break;
            case 7:
                res = c.getString(R.string.err_io_error);
                break;
            case 8:
                res = c.getString(R.string.err_deleted);
                break;
            case 9:
                res = c.getString(R.string.err_server);
                break;
        }

        return res;

    }

    /**
     * A negative remainder is shifted into 0 to y-1, so mod(-1, 60) is 59. The callers here pass
     * only non-negative values, for which it equals %.
     */
    private static long mod(long x, long y)
    {
        // Return positive remainder 'x % y'
        long result = x % y;
        if (result < 0)
        {
            result += y;
        }
        return result;
    }

    /**
     * The command is split on whitespace and run without a shell. The
     * result starts with "--- CMD OUTPUT ---" and no newline, followed by the collected lines. If
     * exec fails it returns "".
     */
    public static String execCMD(String input) {

        String finalOutput = "";
        try {

            String line;
            String rline = null;

            Process process;

            // stderr goes into stdout, so a chatty stderr cannot block the process.
            process = new ProcessBuilder(input.split("\\s+")).redirectErrorStream(true).start();

            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            // The header is set only after the process starts, so a failed start leaves the result
            // as "".
            finalOutput = "--- CMD OUTPUT ---";
            Log.v(TAG, finalOutput);

            // Error lines arrive in stdout in the order written; the error reader stays empty.
            while ((line = in.readLine()) != null || (rline = error.readLine()) != null) {

                // Because || short-circuits, error.readLine runs only after stdout has ended, so
                // rline is set only then.
                if (line != null) {
                    finalOutput += line + "\n";
                    Log.v(TAG, line);
                }

                if (rline != null) {
                    finalOutput += rline + "\n";
                    Log.e(TAG, rline);
                }
            }
            in.close();
            error.close();
            // The process is destroyed without waiting for its exit status, so the gathered output
            // is all the caller learns.
            process.destroy();

            return finalOutput;
        }
        catch (IOException e) {
            // A read failure after the start returns the header plus the lines gathered so far.
            e.printStackTrace();
        }
        return finalOutput;
    }

}
