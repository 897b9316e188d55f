/*
 * Runs Subset.main against an in-process HDFS cluster twice: first with no file, where it only
 * prints its attempt, then with a one-step 139×47 tp grid copied in, where it prints a 2×2 window
 * of unpacked values.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SubsetTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void subsetPrintsItsWindowFromHdfsOrFailsToOpen() throws Throwable
    {
        Configuration conf = new Configuration();
        conf.set( MiniDFSCluster.HDFS_MINIDFS_BASEDIR, dir.newFolder().toString() );
        // The name node takes the fixed port 9000, and its data goes under the temporary folder.
        MiniDFSCluster cluster = new MiniDFSCluster.Builder( conf ).nameNodePort( 9000 ).numDataNodes( 1 ).build();
        try
        {
            // With no file in HDFS yet, main still returns normally, because run would otherwise
            // rethrow.
            String printed = ClimaDateTest.run( () -> Subset.main( new String[0] ) );
            assertTrue( printed, printed.startsWith( "trying to open " ) );

            // The window's four cells: stored -1 is missing_value, 0 is 1.0, 100 is 51.0, 4 is 3.0.
            short[] stored = new short[139 * 47];
            // Flat index row*47+col: the window covers rows 137–138 and columns 45–46, printed row
            // by row, with the missing value printed as 0.
            stored[137 * 47 + 45] = -1;
            stored[138 * 47 + 45] = 100;
            stored[138 * 47 + 46] = 4;
            String local = dir.getRoot() + "/Interim_TOTpr_200001.nc";
            ClimaDateTest.write( local, "tp", 1, new float[139], new float[47], stored );
            cluster.getFileSystem().copyFromLocalFile( new Path( local ), new Path( "/user/data/Interim_TOTpr_200001.nc" ) );
            assertEquals( "0\n1.0\n51.0\n3.0\n", ClimaDateTest.run( () -> Subset.main( new String[0] ) ) );
        }
        finally
        {
            // Shutdown in finally frees port 9000 even when an assertion fails.
            cluster.shutdown();
        }
    }
}
