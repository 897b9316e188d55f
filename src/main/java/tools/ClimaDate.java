/*
 * Runs a local Spark job that reads NetCDF files from the location in args[2], keeping the tp,
 * latitude and longitude variables. Each tensor is first tagged with a DATE metadata entry cut
 * from its source file name. It is then reduced to one number: the sum of tp over the first axis
 * at the grid cell that findFor picks for the latitude in args[0] and the longitude in args[1],
 * times 1000. The driver collects these numbers and writes them as a JSON array to a file named
 * after the two coordinates.
 */
package tools;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.stream.DoubleStream;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.rdd.RDD;
import org.dia.core.SciSparkContext;
import org.dia.core.SciTensor;

import scala.Tuple2;
import scala.collection.JavaConversions;
import scala.collection.Seq;
import scala.collection.immutable.$colon$colon;
import scala.collection.immutable.List;
import scala.collection.immutable.Nil$;

import ucar.ma2.InvalidRangeException;

public class ClimaDate
{
    public static void main( String args[] ) throws IOException, InvalidRangeException
    {
        SparkConf conf = new SparkConf().setAppName( "SciSparkTest" ).setMaster( "local[*]" );
        SciSparkContext ssc = new SciSparkContext( conf );
        // Scala immutable list built from cons cells in the order tp, latitude, longitude and
        // closed with Nil, the form netcdfDFSFiles takes for its variable names.
        List<String> varList = new $colon$colon<>( "tp",
                                       new $colon$colon<>( "latitude",
                                       new $colon$colon<>( "longitude", (List) Nil$.MODULE$ ) ) );
        RDD<SciTensor> srdd = ssc.netcdfDFSFiles( args[2], varList, 1 );
        JavaRDD<SciTensor> javaRdd = srdd.toJavaRDD();
        JavaRDD<SciTensor> labeled = javaRdd.map( (Function<SciTensor,SciTensor> & Serializable) tensor -> {
            String[] splitted = tensor.metaData().get( "SOURCE" ).toString().split( "/" );
            String last = splitted[splitted.length-1];
            // Takes the six characters that end four characters before the end of the source
            // path's last segment; a segment shorter than ten characters throws
            // StringIndexOutOfBoundsException.
            String date = last.substring( last.length()-10, last.length()-4 );
            java.util.List metaData = new ArrayList<>();
            metaData.add( new Tuple2( "DATE", date ) );
            Seq<Tuple2<String,String>> metaDataVar = JavaConversions.asScalaBuffer( metaData ).seq();
            tensor.insertDictionary( metaDataVar );
            System.out.println( date );
            return tensor;
        } );
        JavaRDD<Double> var = labeled.map( (Function<SciTensor,Double> & Serializable) tensor -> {
            java.util.List<Double> dList = new ArrayList<>();
            // Length of tp's first axis; the loop below walks it while latitude and longitude stay
            // fixed.
            int leng = tensor.apply( "tp" ).shape()[0];
            double sum=0;
             double latArray [] = tensor.apply( "latitude" ).data();
             double lonArray [] = tensor.apply( "longitude" ).data();
             // args is captured by the closure, so each task parses the coordinates again for its
             // own tensor.
             double lat = Double.parseDouble( args[0] );
             double lon = Double.parseDouble( args[1] );
             int indLat = findFor( latArray, lat );
             int indLon = findFor( lonArray, lon );
             for ( int i=0; i < leng; i++ )
             {
                 java.util.List<Object> indexList = new ArrayList<>();
                 indexList.add( i );
                 indexList.add( indLat );
                 indexList.add( indLon );
                 Seq<Object> seq = JavaConversions.asScalaBuffer( indexList ).seq();
                 // Reads tp at (i, indLat, indLon), so tp's axes must be ordered first axis,
                 // latitude, longitude.
                 dList.add( tensor.apply( "tp" ).apply().apply( seq ) );
             }
             for( Double d : dList )
             {
                 sum = sum+ d;
             }
            // For example, step values 0.002 and 0.003 sum to 0.005 and give 5.0.
            return sum*1000;
        } );
        java.util.List<Double> listV = var.collect();
        StringBuilder sb = new StringBuilder();
        sb.append( "[" );
        for ( Double d : listV )
        {
            sb.append( d+",\n");
        }
        // Drops the final comma but keeps its newline, so two values give [a,\nb\n]; with no
        // values lastIndexOf returns -1 and deleteCharAt throws.
        sb.deleteCharAt( sb.lastIndexOf( "," ) );
        sb.append( "]" );
        Writer writer = new FileWriter("MonthlyPrp_lat"+args[0]+"_lon"+args[1]+".json");
        writer.append( sb );
        writer.close();
        System.out.println( "\nSTOP" );
    }

    // steps the coordinate by 0.25 until a grid value lies at or less than one step above it, then
    // returns that value's index
    private static int findFor( double [] coordArray, double coord )
     {
        // The loop runs only after anyMatch has confirmed such an element, so the return of 0 is
        // never reached.
        if ( DoubleStream.of( coordArray ).anyMatch( x -> x >= coord && x < coord+0.25 ))
        {
            for ( int i=0; i< coordArray.length; i++ )
            {
                if ( coordArray[i] >= coord && coordArray[i] < coord+0.25 )
                    return i;
            }
            return 0;
        }
        // For example, 34.3 finds 34.5; past the largest grid value no step can find one.
        if ( coord > DoubleStream.of( coordArray ).max().getAsDouble() )
            throw new IllegalArgumentException( "coordinate " + coord + " lies above the grid" );
        return findFor( coordArray, coord+0.25 );
    }
}
