package melvotra.geometry.objs;

/** A flat polygon; its vertices in order */
public interface IPolygon extends IGeom {
}
