// Stand-in for SciSpark's SciSparkContext, which no package registry serves. It holds only what
// ClimaDate and ClimaDateTemp call, on a real local Spark context and netcdf-java.
package org.dia.core;

import java.util.ArrayList;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.rdd.RDD;

import scala.collection.JavaConversions;
import scala.collection.immutable.List;

import ucar.ma2.Array;
import ucar.nc2.NetcdfFile;
import ucar.nc2.dataset.NetcdfDataset;

public class SciSparkContext
{
    private final JavaSparkContext sc;

    public SciSparkContext( SparkConf conf )
    {
        sc = new JavaSparkContext( conf );
    }

    /**
     * One tensor for each NetCDF file under path (a local folder or an hdfs:// URL), holding the
     * named variables. The enhanced dataset unpacks them to stored*scale_factor+add_offset.
     */
    public RDD<SciTensor> netcdfDFSFiles( String path, List<String> names, int partitions )
    {
        java.util.List<String> varNames = new ArrayList<>( JavaConversions.seqAsJavaList( names ) );
        return sc.binaryFiles( path, partitions ).map( file -> {
            try ( NetcdfDataset ds = new NetcdfDataset( NetcdfFile.openInMemory( file._1(), file._2().toArray() ), true ) )
            {
                SciTensor tensor = new SciTensor( file._1() );
                for ( String name : varNames )
                {
                    Array values = ds.findVariable( name ).read();
                    tensor.variables.put( name, new SciTensor.Variable( values.getShape(),
                            (double[]) values.get1DJavaArray( double.class ) ) );
                }
                return tensor;
            }
        } ).rdd();
    }
}
