/*
 * Parses CSV text from a stream into a list of String arrays, one per record, with a hand-written
 * character loop. Quote characters toggle a flag and are dropped. Commas inside quotes stay in the
 * field, and a quoted field that runs past the end of a line continues on the next line after a
 * newline. The first record kept sets the minimum width, and later records with fewer fields are
 * discarded. Any exception is shown to the user as a Toast through the stored Context.
 */
package valreria.roto1233;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CSVReader{
    private Context context;

    /**
     * Grows by exactly one slot per add, so data.length always equals used and get_array returns
     * exactly the added values with no trailing nulls.
     */
    private class StringDArray {
        private String[] data = new String[0];
        private int used = 0;
        public void add(String value) {
            if(used >= data.length) {
                String[] new_data = new String[used + 1];
                System.arraycopy(data, 0, new_data, 0, used);
                data = new_data;
            }
            data[used++] = value;
        }
        public int length() {
            return used;
        }
        public String[] get_array() {
            return data;
        }
    }

    public CSVReader(Context context){
        this.context = context;
    };

    /**
     * The caller gets whatever records were collected before a failure, so the list may be
     * partial. The stream is closed only when reading ends without an exception.
     */
    public List read(InputStream inputStream) {
        List resultList = new ArrayList();
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // quote state is carried over from one line to the next
            boolean quote_open = false;
            String csvLine = "";
            StringDArray row = new StringDArray();
            String token = "";
            while ((csvLine = bufferedReader.readLine()) != null) {
                // The extra comma flushes the line's last field through the comma case, so the
                // line a,b yields the tokens a and b.
                char[] chars = (csvLine + ",").toCharArray();

                for(char c : chars) {
                    switch(c) {
                        case ',': {
                            if(!quote_open) {
                                row.add(token);
                                token = "";
                            } else {
                                token += c;
                            }
                            break;
                        }
                        case '"': {
                            quote_open = !quote_open;
                            break;
                        }
                        case '\n':
                        case '\r': {
                            quote_open = false;
                            row.add(token);
                            token = "";
                            break;
                        }
                        default: {
                            token += c;
                            break;
                        }
                    }
                }

                // Inside an open quote, the appended comma went into the token. It is swapped for
                // a newline, and the row is kept for the next line. Example: the lines a,"b and
                // c",d produce one row a, b newline c, d.
                if(quote_open) {
                    token = token.substring(0, token.length() - 1) + "\n";
                    continue;
                }

                if(row.length() > 0) {
                    if(resultList.size() > 0) {
                        // A record shorter than the first kept record is dropped. For example, a
                        // blank line becomes one empty field, which is skipped when the header has
                        // three fields.
                        if(row.length() >= ((String[])(resultList.get(0))).length)
                            resultList.add(row.get_array());
                    }
                    else
                        resultList.add(row.get_array());
                }
                row = new StringDArray();
            }
            inputStream.close();
        } catch (Exception e) {
            Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return resultList;
    }
}
