/*
 * Reads a NetCDF file from HDFS into memory and takes a small block of the packed short variable
 * tp. It prints each cell unpacked as value times scale_factor plus add_offset, and prints 0 for
 * cells that equal missing_value.
 */
package tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class Subset {

    public static void main (String[] args) throws IOException, InvalidRangeException
    {
        String path     = "/Users/exampleuser/Documents/NetCdf/Interim_TOTpr_200001.nc";
        String pathH     = "hdfs://localhost:9000/user/data/Interim_TOTpr_200001.nc";
        NetcdfFile ncfile = null;
        try {
            // netcdf-java opens no hdfs:// location, so the bytes are read through Hadoop
            try (InputStream in = FileSystem.get ( URI.create ( pathH ), new Configuration () ).open ( new Path ( pathH ) )) {
                // The whole file is held as one byte array, so its size is bounded by available
                // memory.
                ncfile = NetcdfFile.openInMemory ( pathH, in.readAllBytes () );
            }

            // standard way to read a variable
            String varName = "tp";
            Variable variable = ncfile.findVariable ( varName);
            variable.getShape();
            // The casts require these attributes to be stored as double and short; any other type
            // throws ClassCastException.
            double scale = (Double) variable.findAttribute("scale_factor").getValue(0);
            double offset = (Double) variable.findAttribute("add_offset").getValue(0);
            short missing = (Short) variable.findAttribute("missing_value").getValue(0);

            // Takes every index of the first axis, indices 137-138 of the second and 45-46 of the
            // third, with inclusive ranges; reduce drops any axis of length one.
            Array data = variable.read(":,137:138,45:46").reduce();
            Index index = data.getIndex();
            for(int i = 0; i<index.getSize();i++)
            {
                // setCurrentCounter(i) steps through every cell, the last axis fastest.
                index.setCurrentCounter(i);
                // For example, a stored 100 with scale 0.001 and offset 0.5 prints 0.6.
                short dval = data.getShort(index);
                if (dval == missing){
                    System.out.println("0");  // count this as missing
                }
                else
                    System.out.println(dval*scale+offset);
            }

        }
        catch (IOException ioe) {
            System.out.println ( "trying to open " + path + " " + ioe.getMessage ());

        } finally {
            // ncfile stays null if opening failed, so close runs only for a file that was opened.
            if (null != ncfile) try {
                ncfile.close ();
            }
            catch (IOException ioe) {
                System.out.println ( "trying to close " + path + " " + ioe.getMessage ());
            }
        }
    }
}
