/*
 * Reads a text asset into one string by opening it through the context's asset manager and
 * appending it line by line. Line breaks are dropped, because readLine strips them, so a file
 * holding a, newline, b comes back as "ab". Any exception ends reading, and whatever was appended
 * so far is returned, which is empty when the open itself fails.
 */
package com.drarilia.grab;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Used to read text files from asset folder */

public final class AssetReader {
    public static String readAsset(String fileName, Context context) {
        StringBuilder builder = new StringBuilder();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            inputStream = context.getResources().getAssets().open(fileName, 1);
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            while((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            // Closing sits in the finally block so it runs after both a full read and a failed
            // one.
            try {
                if(inputStreamReader != null) {
                    inputStreamReader.close();
                }

                if(inputStream != null) {
                    inputStream.close();
                }

                if(bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                e.getMessage();
            }

        }

        return builder.toString();
    }
}
