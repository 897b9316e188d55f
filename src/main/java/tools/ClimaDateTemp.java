/*
 * Runs a local Spark job over NetCDF files from args[2] that yields a smoothed daily maximum of
 * mx2t at the grid cell findFor picks for the latitude in args[0] and the longitude in args[1].
 * Each tensor gets a DATE entry from its file name. Its time steps are then grouped eight at a
 * time, and the maximum of each group becomes one day, keyed by the date text plus a two-digit day
 * number. The driver merges all keys into one sorted map and replaces each value with the mean of
 * it and the two days before. It writes the result both as a CSV with year, month and day columns
 * and as a JSON object.
 */
package tools;

import com.opencsv.CSVWriter;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.DoubleStream;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.rdd.RDD;
import org.dia.core.SciSparkContext;
import org.dia.core.SciTensor;
import org.json.JSONObject;

import scala.Tuple2;
import scala.collection.JavaConversions;
import scala.collection.Seq;
import scala.collection.immutable.$colon$colon;
import scala.collection.immutable.List;
import scala.collection.immutable.Nil$;

import ucar.ma2.InvalidRangeException;

public class ClimaDateTemp
{
    public static void main( String args[] ) throws IOException, InvalidRangeException
    {
        SparkConf conf = new SparkConf().setAppName( "SciSparkTest" ).setMaster( "local[*]" );
        SciSparkContext ssc = new SciSparkContext( conf );
        List<String> varList = new $colon$colon<>( "mx2t",
                                       new $colon$colon<>( "latitude",
                                       new $colon$colon<>( "longitude",
                                       new $colon$colon<>( "time", (List) Nil$.MODULE$ ) ) ) );
        RDD<SciTensor> srdd = ssc.netcdfDFSFiles( args[2], varList, 1 );
        JavaRDD<SciTensor> javaRdd = srdd.toJavaRDD();
        JavaRDD<SciTensor> labeled = javaRdd.map( (Function<SciTensor,SciTensor> & Serializable) tensor -> {
            String[] splitted = tensor.metaData().get( "SOURCE" ).toString().split( "/" );
            String last = splitted[splitted.length-1];
            // Six characters ending four before the end of the file name; the same cut is made
            // again below to build the day keys.
            String date = last.substring( last.length()-10, last.length()-4 );
            java.util.List metaData = new ArrayList<>();
            metaData.add( new Tuple2( "DATE", date ) );
            Seq<Tuple2<String,String>> metaDataVar = JavaConversions.asScalaBuffer( metaData ).seq();
            tensor.insertDictionary( metaDataVar );
            System.out.println( date );
            return tensor;
        } );
        JavaRDD<Map<String,Double>> var = labeled.map( (Function<SciTensor,Map<String,Double>> & Serializable) tensor -> {
            java.util.List<Double> dList = new ArrayList<>();
            java.util.List<Double> maxList = new ArrayList<>();
            int leng = tensor.apply( "mx2t" ).shape()[0];
             double latArray [] = tensor.apply( "latitude" ).data();
             double lonArray [] = tensor.apply( "longitude" ).data();
             double lat = Double.parseDouble( args[0] );
             double lon = Double.parseDouble( args[1] );
             int indLat = findFor( latArray, lat );
             int indLon = findFor( lonArray, lon );

             // eight time steps per day; keep the daily maximum
             for ( int i=0; i < leng; i++ )
             {
                 java.util.List<Object> indexList = new ArrayList<>();
                 indexList.add( i );
                 indexList.add( indLat );
                 indexList.add( indLon );
                 Seq<Object> seq = JavaConversions.asScalaBuffer( indexList ).seq();
                 dList.add( tensor.apply( "mx2t" ).apply().apply( seq ) );
                 // A group closes after indices 7, 15, 23 and so on, so 248 steps give 31 maxima;
                 // steps left over when the length is not a multiple of eight stay in dList and
                 // are never counted.
                 if( (i+1) % 8 == 0 )
                 {
                     // The backport Collections.max returns Object, hence the cast.
                     maxList.add( (Double) Collections.max( dList ) );
                     dList.clear();
                 }
             }
            Map<String,Double> hmap = new TreeMap<>();
            // Integer division gives exactly the number of stored maxima, so maxList.get(i-1)
            // stays in range.
            int size = leng/8;
            for (int i = 1 ; i<=size ; i++)
            {
                String[] splitted = tensor.metaData().get( "SOURCE" ).toString().split( "/" );
                String last = splitted[splitted.length-1];
                String date = last.substring( last.length()-10, last.length()-4 );
                // Pads days 1 to 9 to two digits, so day 5 gives date+"05" and day 12 gives
                // date+"12"; the CSV step later reads the key's characters 0-4, 4-6 and 6-8 as
                // year, month and day.
                if( i<=9 )
                    hmap.put( date+"0"+i, maxList.get( i-1 ) );
                else
                    hmap.put( date+i, maxList.get( i-1 ) );
            }
            return hmap;
        } );
        java.util.List<Map<String,Double>> listV = var.collect();
        // A key present in more than one file keeps the value from the last map merged; every key
        // has the same width, so string order is date order.
        Map<String,Double> ordered = new TreeMap<>();
        for ( Map<String,Double> map : listV )
            for ( String key : map.keySet() )
                ordered.put( key, map.get( key ) );

        java.util.List<Double> listTmax = new ArrayList<>();
        java.util.List<String> listDates = new ArrayList<>();
        // TreeMap iteration is ascending, so listTmax and listDates stay aligned index by index.
        for ( String key : ordered.keySet() )
        {
            listTmax.add( ordered.get( key ) );
            listDates.add( key );
        }
        Double summed3d[] = sumToScale( listTmax );
        // joinLists labels mean i-2 with date i, so each mean sits on the last of its three days
        // and the first two dates get no entry.
        TreeMap<String,Double> summedMap = joinLists( summed3d, listDates );

        // Both writers are closed when the block ends, csvWriter first; NO_QUOTE_CHARACTER writes
        // the fields without quotes.
        try (
                BufferedWriter writer = Files.newBufferedWriter( Paths.get("DailyMax_lat"+args[0]+"_lon"+args[1]+".csv" ) );
                CSVWriter csvWriter = new CSVWriter( writer,
                        CSVWriter.DEFAULT_SEPARATOR,
                        CSVWriter.NO_QUOTE_CHARACTER,
                        CSVWriter.DEFAULT_ESCAPE_CHARACTER,
                        CSVWriter.DEFAULT_LINE_END )
        )
        {
            String[] headerRecord = {"Year", "Month", "Day", "TmaxScaled"};
            csvWriter.writeNext(headerRecord);

            for ( String key : summedMap.keySet() )
            {
                csvWriter.writeNext( new String[]{ key.substring(0,4),
                        key.substring( 4,6),
                        key.substring( 6,8),
                        summedMap.get(key).toString()} );
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append( "{" );
        for( String key : summedMap.keySet() )
        {
            sb.append( "\""+key+"\":"+summedMap.get(key) + ",");
        }
        // Removes the trailing comma; an empty map makes lastIndexOf return -1 and deleteCharAt
        // throw.
        sb.deleteCharAt( sb.lastIndexOf( "," ) );
        sb.append( "}" );
        Writer writer = new FileWriter("DailyMax_lat"+args[0]+"_lon"+args[1]+".json");
        writer.append( sb );
        writer.close();

        JSONObject jOb = new JSONObject();
        for( String key : summedMap.keySet() )
        {
            jOb.put( key, summedMap.get(key) );
            System.out.print( key+" " );
            System.out.println( summedMap.get(key) );
        }

        System.out.println( "\nSTOP" );
    }

    private static TreeMap<String,Double> joinLists(Double[] summed3d, java.util.List<String> listDates)
    {
        TreeMap<String,Double> returnMap = new TreeMap<>();
        // Starts at 2 to pair with sumToScale's output, which is two shorter than the date list.
        for ( int i =2; i < listDates.size(); i++ )
            returnMap.put( listDates.get(i), summed3d[i-2] );
        return returnMap;
    }

    // three-day running mean
    private static Double[] sumToScale( java.util.List<Double> listTmax )
    {
        // Two fewer slots than inputs: five days give three means, two give none, and fewer than
        // two make the size negative and throw NegativeArraySizeException.
        Double summedTmax[] = new Double[listTmax.size() - 2];
        for ( int i =2; i < listTmax.size(); i++ )
            summedTmax[i-2] = (listTmax.get(i) + listTmax.get(i-1) + listTmax.get(i-2))/3;
        return summedTmax;
    }

    private static int findFor( double [] coordArray, double coord )
     {
        if ( DoubleStream.of( coordArray ).anyMatch( x -> x >= coord && x < coord+0.25 ) )
        {
            for ( int i=0; i< coordArray.length; i++ )
            {
                if ( coordArray[i] >= coord && coordArray[i] < coord+0.25 )
                    return i;
            }
            return 0;
        }
        // Moves upward in steps of 0.25 until a grid entry lies at or less than one step above the
        // value, and stops past the largest entry.
        if ( coord > DoubleStream.of( coordArray ).max().getAsDouble() )
            throw new IllegalArgumentException( "coordinate " + coord + " lies above the grid" );
        return findFor( coordArray, coord+0.25);
    }
}
