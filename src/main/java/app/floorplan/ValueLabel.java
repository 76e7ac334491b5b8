/*
 * Pairs a float value with a text label in public, mutable fields.
 */
package app.floorplan;

public class ValueLabel
{
    public float value;
    public String label;

    public ValueLabel(float value, String label)
    {
        this.value = value;
        this.label = label;
    }
}
