/*
 * Checks that GeoFilter.main reads a fixed absolute path. With the file deleted it throws
 * IOException; once write puts a one-step 2×2 t2m grid there, it returns normally.
 */
package tools;

import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class GeoFilterTest
{
    private static final String PATH = "/Users/exampleuser/Documents/NetCdf/Interim_t2m_199801.nc";

    @Test
    public void geoFilterOpensItsGridAndFailsWithoutIt() throws Exception
    {
        File file = new File( PATH );
        file.delete();
        assertThrows( IOException.class, () -> GeoFilter.main( new String[0] ) );

        ClimaDateTest.write( PATH, "t2m", 1, new float[]{ -13.5f, -13f }, new float[]{ 34.5f, 35f }, new short[4] );
        GeoFilter.main( new String[0] );
        file.delete();
    }
}
