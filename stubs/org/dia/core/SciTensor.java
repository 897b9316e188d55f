// Stand-in for SciSpark's SciTensor, which no package registry serves. It holds only what
// ClimaDate and ClimaDateTemp call: one NetCDF file's variables and its metadata.
package org.dia.core;

import java.io.Serializable;
import java.util.Map;

import scala.Tuple2;
import scala.collection.Seq;
import scala.collection.mutable.HashMap;

public class SciTensor implements Serializable
{
    private final scala.collection.mutable.Map<String,String> metaData = new HashMap<>();
    final Map<String,Variable> variables = new java.util.HashMap<>();

    SciTensor( String source )
    {
        metaData.put( "SOURCE", source );
    }

    public scala.collection.mutable.Map<String,String> metaData()
    {
        return metaData;
    }

    public void insertDictionary( Seq<Tuple2<String,String>> entries )
    {
        metaData.$plus$plus$eq( entries );
    }

    public Variable apply( String name )
    {
        return variables.get( name );
    }

    /** One variable's values, row-major, with the shape of its axes. */
    public static class Variable implements Serializable
    {
        private final int[] shape;
        private final double[] data;

        Variable( int[] shape, double[] data )
        {
            this.shape = shape;
            this.data = data;
        }

        public int[] shape()
        {
            return shape;
        }

        public double[] data()
        {
            return data;
        }

        public Variable apply()
        {
            return this;
        }

        /** The value at one index for each axis. */
        public double apply( Seq<Object> indexes )
        {
            int flat = 0;
            for ( int axis = 0; axis < shape.length; axis++ )
                flat = flat * shape[axis] + (Integer) indexes.apply( axis );
            return data[flat];
        }
    }
}
