/*
 * Tests ClimaDate and ClimaDateTemp end to end. write builds small packed NetCDF grids in a
 * temporary folder, and run calls a tool's main with System.out captured. The assertions then read
 * the CSV and JSON files the tools leave in the working directory and delete them. stopSpark must
 * run between two main calls in one test, and it also runs after each test, so each call meets no
 * active Spark context. GeoFilterTest and SubsetTest reuse write and run.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

public class ClimaDateTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes a NetCDF file with time, latitude and longitude axes and the variable name over them,
     * stored as shorts packed with scale_factor 0.5 and add_offset 1, so stored 4 means 3.0.
     */
    static void write( String path, String name, int steps, float[] lats, float[] lons, short[] stored ) throws Exception
    {
        // Creates missing parent folders, so write also serves absolute paths outside the
        // temporary folder, as GeoFilterTest needs.
        new File( path ).getParentFile().mkdirs();
        NetcdfFileWriter writer = NetcdfFileWriter.createNew( NetcdfFileWriter.Version.netcdf3, path );
        writer.addDimension( null, "time", steps );
        writer.addDimension( null, "latitude", lats.length );
        writer.addDimension( null, "longitude", lons.length );
        Variable time = writer.addVariable( null, "time", DataType.INT, "time" );
        writer.addVariableAttribute( time, new Attribute( "units", "hours since 1900-01-01 00:00:00" ) );
        Variable lat = writer.addVariable( null, "latitude", DataType.FLOAT, "latitude" );
        writer.addVariableAttribute( lat, new Attribute( "units", "degrees_north" ) );
        Variable lon = writer.addVariable( null, "longitude", DataType.FLOAT, "longitude" );
        writer.addVariableAttribute( lon, new Attribute( "units", "degrees_east" ) );
        // The axis order time, latitude, longitude makes stored row-major with time outermost, so
        // the value at (t, y, x) sits at index (t*lats+y)*lons+x.
        Variable var = writer.addVariable( null, name, DataType.SHORT, "time latitude longitude" );
        writer.addVariableAttribute( var, new Attribute( "scale_factor", 0.5 ) );
        writer.addVariableAttribute( var, new Attribute( "add_offset", 1.0 ) );
        writer.addVariableAttribute( var, new Attribute( "missing_value", (short) -1 ) );
        // create ends define mode: every dimension, variable and attribute must be added before
        // it, and every write must come after it.
        writer.create();
        int[] hours = new int[steps];
        // Times run 0, 3, 6 hours and so on, so eight steps make one day.
        for ( int i = 0; i < steps; i++ )
            hours[i] = 3 * i;
        writer.write( time, Array.factory( hours ) );
        writer.write( lat, Array.factory( lats ) );
        writer.write( lon, Array.factory( lons ) );
        // stored must hold exactly steps*lats.length*lons.length values.
        writer.write( var, Array.factory( DataType.SHORT, new int[]{ steps, lats.length, lons.length }, stored ) );
        writer.close();
    }

    /** Runs main with standard output captured, and returns what it printed. */
    static String run( ThrowingRunnable main ) throws Throwable
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut( new PrintStream( printed, true ) );
        try
        {
            main.run();
        }
        finally
        {
            // Restoring in finally keeps later output visible when main throws; the exception
            // still propagates, which the assertThrows calls rely on.
            System.setOut( out );
        }
        return printed.toString();
    }

    @After
    public void stopSpark()
    {
        // getOrCreate returns the active context or starts a local one, and stop ends it, because
        // one JVM may hold only one active SparkContext.
        SparkContext.getOrCreate( new SparkConf().setMaster( "local" ).setAppName( "test" ) ).stop();
    }

    // Latitude 10.25 lies between grid points, so findFor steps up to 10.5, index 1. So does 10.3,
    // off the 0.25 steps, while 11 lies above the grid.
    @Test
    public void climaDateWritesTpSummedAtTheNextGridPointTimes1000() throws Throwable
    {
        float[] lats = { 10f, 10.5f };
        float[] lons = { 20f };
        // Unpacked, step 0 holds 4.5 at latitude 10 and 2.0 at 10.5, and step 1 holds 5.5 and 3.0.
        // At 10.5 the sum is 5.0, and times 1000 gives 5000.0; latitude 10 would have given
        // 10000.0.
        write( dir.getRoot() + "/Interim_TOTpr_199801.nc", "tp", 2, lats, lons, new short[]{ 7, 2, 9, 4 } );
        String printed = run( () -> ClimaDate.main( new String[]{ "10.25", "20", dir.getRoot().toString() } ) );

        // Output lands in the working directory, named after the arguments exactly as given.
        Path out = Paths.get( "MonthlyPrp_lat10.25_lon20.json" );
        assertEquals( "[5000.0\n]", new String( Files.readAllBytes( out ) ) );
        Files.delete( out );
        assertTrue( printed, printed.contains( "199801\n" ) && printed.contains( "STOP" ) );

        // Ends the first run's context before main is called again.
        stopSpark();
        run( () -> ClimaDate.main( new String[]{ "10.3", "20", dir.getRoot().toString() } ) );
        out = Paths.get( "MonthlyPrp_lat10.3_lon20.json" );
        assertEquals( "[5000.0\n]", new String( Files.readAllBytes( out ) ) );
        Files.delete( out );
        stopSpark();
        // run rethrows main's exception, so assertThrows sees it directly.
        Exception above = assertThrows( Exception.class, () -> run( () -> ClimaDate.main( new String[]{ "11", "20", dir.getRoot().toString() } ) ) );
        assertTrue( above.getMessage(), above.getMessage().contains( "coordinate 11.0 lies above the grid" ) );
    }

    // Each file has 26 steps: three days of eight and two trailing steps that are dropped.
    @Test
    public void climaDateTempWritesThreeDayMeansOfDailyMaxima() throws Throwable
    {
        float[] lats = { 10f, 10.5f };
        float[] lons = { 20f };
        for ( int month = 1; month <= 2; month++ )
        {
            // The 52 values are 26 steps of two latitudes and one longitude. Odd positions are
            // latitude 10.5; even ones stay 0, which unpacks to 1.0.
            short[] stored = new short[52];
            for ( int i = 0; i < 26; i++ )
                stored[2 * i + 1] = (short) ( i >= 24 ? 1000 : i % 8 == 3 ? 10 * ( i / 8 + 1 + 3 * ( month - 1 ) ) : 0 );
            write( dir.getRoot() + "/Interim_mx2t_19980" + month + ".nc", "mx2t", 26, lats, lons, stored );
        }
        String printed = run( () -> ClimaDateTemp.main( new String[]{ "10.25", "20", dir.getRoot().toString() } ) );

        // Daily maxima 6, 11, 16, 21, 26, 31; each mean is keyed by its window's last day.
        Path csv = Paths.get( "DailyMax_lat10.25_lon20.csv" );
        // The means are (6+11+16)/3 = 11, then 16, 21 and 26; the first three-day window is
        // complete only on January 3.
        assertEquals( "Year,Month,Day,TmaxScaled\n1998,01,03,11.0\n1998,02,01,16.0\n1998,02,02,21.0\n1998,02,03,26.0\n",
                new String( Files.readAllBytes( csv ) ) );
        Path json = Paths.get( "DailyMax_lat10.25_lon20.json" );
        assertEquals( "{\"19980103\":11.0,\"19980201\":16.0,\"19980202\":21.0,\"19980203\":26.0}",
                new String( Files.readAllBytes( json ) ) );
        Files.delete( csv );
        Files.delete( json );
        assertTrue( printed, printed.contains( "19980203 26.0\n" ) && printed.contains( "STOP" ) );

        // 10.3 lies off the 0.25 steps and gives the means at 10.5 too.
        stopSpark();
        printed = run( () -> ClimaDateTemp.main( new String[]{ "10.3", "20", dir.getRoot().toString() } ) );
        Files.delete( Paths.get( "DailyMax_lat10.3_lon20.csv" ) );
        Files.delete( Paths.get( "DailyMax_lat10.3_lon20.json" ) );
        assertTrue( printed, printed.contains( "19980203 26.0\n" ) );
    }
}
