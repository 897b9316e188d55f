/*
 * Opens a local NetCDF grid dataset, gathers the names of its grids, builds a latitude/longitude
 * box from fixed bounds and closes the dataset again.
 */
package tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ucar.ma2.InvalidRangeException;
import ucar.nc2.dt.GridDatatype;
import ucar.nc2.dt.grid.GridDataset;
import ucar.unidata.geoloc.LatLonPoint;
import ucar.unidata.geoloc.LatLonPointImpl;
import ucar.unidata.geoloc.LatLonRect;

public class GeoFilter
{
    public static void main( String[] args ) throws IOException, InvalidRangeException
    {
        String path = "/Users/exampleuser/Documents/NetCdf/Interim_t2m_199801.nc";

        GridDataset gridDs = GridDataset.open( path );
        List<GridDatatype> grids = gridDs.getGrids();
        List<String> gridList = new ArrayList<>();
        for( GridDatatype grid : grids )
            gridList.add( grid.getName() );

        double xmin = Double.parseDouble( "34.5" );
        double ymin = Double.parseDouble( "-13.5" );
        double xmax = Double.parseDouble( "34.5" );
        double ymax = Double.parseDouble( "-13.5" );

        // LatLonPointImpl takes latitude first, so the y values become latitude -13.5 and the x
        // values longitude 34.5; with equal minimum and maximum both corners are the same point
        // and the box has no extent.
        LatLonPoint rectLeft = new LatLonPointImpl( ymin, xmin );
        LatLonPoint rectRight = new LatLonPointImpl( ymax, xmax);
        LatLonRect box = new LatLonRect( rectLeft, rectRight );
        String outfile = "/Users/exampleuser/Documents/NetCdf/test.nc";
        gridDs.close();
    }
}
