// Stand-in for the person placing sensors next to the phone: the phone's sensor commands
// (`wiser AXIS FREQ AMP`, `bluvib FREQ AMP [PHASE] [FREQ AMP PHASE ...]`, `sensors off`).
package ble;

public class Sensors {

    public static void command(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "wiser": {
                if (w.length != 4) throw new IllegalArgumentException("wiser AXIS FREQ AMP");
                int axis = "XYZ".indexOf(w[1].toUpperCase());
                if (axis < 0 || w[1].length() != 1) throw new IllegalArgumentException("axis is X, Y or Z");
                Wiser.inRange(axis, Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                break;
            }
            case "bluvib": {
                int n = w.length - 1;
                if (n < 2 || n > 9 || n % 3 == 1) {
                    throw new IllegalArgumentException("bluvib FREQ AMP [PHASE] [FREQ AMP PHASE ...]");
                }
                int axes = (n + 1) / 3;
                double[] f = new double[axes], a = new double[axes], p = new double[axes];
                for (int i = 0; i < axes; i++) {
                    f[i] = Double.parseDouble(w[1 + 3 * i]);
                    a[i] = Double.parseDouble(w[2 + 3 * i]);
                    p[i] = 3 * i + 3 < w.length ? Double.parseDouble(w[3 + 3 * i]) : 0;
                }
                BluVib.inRange(f, a, p);
                break;
            }
            case "sensors":
                if (!(w.length == 2 && w[1].equals("off"))) throw new IllegalArgumentException("sensors off");
                Air.allLeave();
                break;
            default:
                throw new IllegalArgumentException("not a sensor command: " + w[0]);
        }
    }
}
