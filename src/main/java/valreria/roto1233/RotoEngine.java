/*
 * Turns setting codes from 0 to 5 into sample counts, sampling rates and matching byte codes,
 * formats numbers for display, and writes sampled data as CSV text to a private app file. The
 * class keeps no state, so its methods can be called in any order. saveCsv takes a sample count
 * and rate of the kind the calc methods return, and reads that many values from each list it is
 * given.
 */
package valreria.roto1233;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;

public class RotoEngine {



    /**
     * Returns a fixed string constant that no other method in the class reads or changes.
     */
    public String chartLicense(){
        String md1 = "DhkYFNMwXv+urZYxMb/o0H32wLOvqs+nhHFRP4JXf29ZKqXxE4zz09veoBVawqfCrWaRpn/PyRktIp5Dju0fwHDKWEkwE6Vrbvehs5X64+wpRoUnJ9tSA3rg0jLGcX4Vrav9y9j8vWigL5cAckVnNVihGV7BalCD+STIoQATT/1EikOMdVPh7S3B0dIxtU7a+8yyXNJutMnKAsGci9qFMy+7Fp7smA6TyiHg6xoKCzwdTfp+Ma/xRMC0f1S3y9zUcsrN7o/84yEn4yOkAgX2ATC9J9ZQJF3nJgvRp5Cw/STUmuvdLKkN/z4YllbkR2gzd67VcjQ2nxiyc+qTPISi85fpX8ja50fYtzTyBrgbNEZpLEonLWriYERsi8MLcfdqnBivjzn46TTkYvQJB8PHX7sMnyEDuTbrdbtCxmXgV0WOkvANaZeZLQAh21EbLdc5v+PbvMJ9PL1l8pvEVZmyIPvn8tg5kIpv9WZYeRmnsRmtZxbueAhLGYgGLSPts9mAyMFCbtU5m/hqD7zIekzJDPDdGqIs9rdBaKaf/TYyZ+MHvTl6sRFo5MxVlu9DElDHRvvBi0E7WP9cD5r3M3j6h3CMZqnMuROuqDUIZTcSwwirbgbI/vbcZ8NRfFDvjM2ERR0NVm/+1lVSdNISDTxVCP7ljX8mMB9YPeqpPEn4dok=";
        return md1;
    }

    /**
     * Returns a second fixed constant, independent of chartLicense.
     */
    public String chartLicensePro() {
        String md1 = "IW9i7A3ghxBAQEz6nz9EiLjnlv+71x88fV9zez9x/522QRXiWwarHGszlQ6nSss2CeDPsh3QOhqkDHRl07A0f0lYax2KoIN6W+bv89ZFi6Bpn8rkum+WOCITSxARuNZfMqJGMKNI+BfQIQ0uCov//ldr2DJ7+HLGCwCcydliAjA/1onFVojbKH2F7TGSbI+Xuy2sPDxgcdu0OQzgFpCDr5hzfprqyoeA7oEiWxUm7rrJzkjDHRCqQUWguSHzQqG7UGjZ6+UiGvYEkCfx7zsjGqUSs0vegWuuP+il1YuwQwxh27sguOOgm2r9HbJW8+4fG2Nrb80a14H724dtuJpHbVNrXdcdzr4/YuPB2YubrogyS0y+ZMqekZCRiwSFCH97urDRrYyzPqEj1s2AUFOf4OdiNcTWEMKbiXr2Ict+AMZmL1i0sBJy5WV8pCeMIYsctVWFMyNIBZC657lL/tri7BcokcGF3wLJQLJ7LDngCZGz2UdRGYGtgExYe1hI81gmZH/NPbnGM6ngGdCSnONn01nUXOoeJqSWDeiwb7TBUr9cnF7ohCT7/nkq3GcQRMQbzQJ3H9gqoifp71xaKcsw2OF5jQNHjrMq/iFB0o2KCnswZzuqPeCjn4sHn/wsSwaYpWYyhkhzN4ZaMDrDi0EgJv7wWVz76UBysp+FlIDFYr0=";
        return md1;
    }

    /**
     * Each code step doubles the count: code n from 0 to 5 gives 1024 shifted left n times, so 3
     * gives 8192. Any other code, negatives included, fails every check and keeps the 1024
     * default.
     */
    public int bv_pvt_calc_num_samples(int requestedSamples) {
        int NumSamples = 1024;
        if (requestedSamples == 0) {
            NumSamples = 1024;
        }
        if (requestedSamples == 1) {
            NumSamples = 2048;
        }
        if (requestedSamples == 2) {
            NumSamples = 4096;
        }
        if (requestedSamples == 3) {
            NumSamples = 8192;
        }
        if (requestedSamples == 4) {
            NumSamples = 16384;
        }
        if (requestedSamples == 5) {
            NumSamples = 32768;
        }
        return NumSamples;
    }






    /**
     * Maps the same codes as bv_pvt_calc_num_samples to the code plus 4, so 0 gives 4 and 5 gives
     * 9, and codes outside 0 to 5 get 4. The two methods must change together if a count is added.
     */
    public int bv_pvt_calc_num_samples_byte(int requestedSamples) {
        int NumSamplesEq = 4;
        if (requestedSamples == 0) {  //1024
            NumSamplesEq = 4;
        }
        if (requestedSamples == 1) {  //2048
            NumSamplesEq = 5;
        }
        if (requestedSamples == 2) { //4096
            NumSamplesEq = 6;
        }
        if (requestedSamples == 3) { //8192
            NumSamplesEq = 7;
        }
        if (requestedSamples == 4) {  //16384
            NumSamplesEq = 8;
        }
        if (requestedSamples == 5) {  //32768
            NumSamplesEq = 9;
        }
        return NumSamplesEq;
    }

    /**
     * Code 0 gives the highest rate, 25600, and higher codes give lower rates down to 512 at code
     * 5. Codes outside 0 to 5 keep 25600.
     */
    public int bv_pvt_calc_samp_rate(int requestedSamplingRate){
        int sampleRate = 25600;
        if (requestedSamplingRate == 0) {
            sampleRate = 25600;
        }
        if (requestedSamplingRate == 1) {
            sampleRate = 12800;
        }
        if (requestedSamplingRate == 2) {
            sampleRate = 5120;
        }
        if (requestedSamplingRate == 3) {
            sampleRate = 2560;
        }
        if (requestedSamplingRate == 4) {
            sampleRate = 1280;
        }
        if (requestedSamplingRate == 5) {
            sampleRate = 512;
        }
        return sampleRate;
    }


    /**
     * Unlike the other byte mappings, this one has no range check: any code, for example 7,
     * returns the code plus 1, here 8.
     */
    public int bv_pvt_calc_samp_rate_byte(int requestedSamplingRate) {
        int sampleRateEq = requestedSamplingRate + 1;
        return sampleRateEq;
    }


       /**
        * Uses the default locale's number format, so the separators follow the device locale and
        * at most decimalPlaces digits follow the point, rounded. For example, 1234.5678 with 2
        * gives 1,234.57 in an English locale.
        */
       String numberToStringWithFormat(double value, int decimalPlaces) {

        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(decimalPlaces);
        return nf.format(value);
    }

    /**
     * Writes one column per list in raw_data after the time, in the order given. Each list must
     * hold at least num_Samples values, or get throws IndexOutOfBoundsException.
     */
    public void saveCsv(Context context, int num_Samples, int samp_rate, ArrayList<Double>... raw_data) {


        // Builds the whole file in memory first. The header names only two columns even when
        // several lists are passed.
        StringBuilder data = new StringBuilder();
        data.append("time, data\n");
        double time;
        for (int i = 0; i < num_Samples; i++) {
            // Time in seconds of sample i: i = 256 at samp_rate 25600 gives 0.01. Because the
            // division is done in double, a samp_rate of 0 makes the first time NaN and the rest
            // Infinity.
            time = (double) i / samp_rate;
            data.append(time);
            // Each list adds one column to this row, in argument order. With no lists, the row
            // holds only the time.
            for (ArrayList<Double> axis : raw_data) data.append("," + String.valueOf(axis.get(i)));
            data.append("\n");
        }

        try {
            // Always writes the same file under the app's private files directory, and FileWriter
            // opens it without append, so each call replaces the previous contents.
            String filePath = context.getFilesDir().getPath().toString() + "/tmp_dat";
            File file = new File(filePath);

            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter fw = new FileWriter(file.getAbsolutePath());
            BufferedWriter bw = new BufferedWriter(fw);
            try {
                bw.write(String.valueOf(data));
            } finally {
                // Closing in finally flushes the buffer and releases the file even when write
                // throws.
                bw.close();
            }

        } catch (IOException e) {
            // Errors are only printed, and the caller gets no signal that the file was not
            // written.
            e.printStackTrace();
        }
    }

}
