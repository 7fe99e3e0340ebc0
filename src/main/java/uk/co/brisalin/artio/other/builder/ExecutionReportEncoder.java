package uk.co.brisalin.artio.other.builder;

/**
 * The ExecutionReport encoder of the other dictionary, whose Instrument component is this
 * package's.
 */
public class ExecutionReportEncoder extends uk.co.brisalin.artio.builder.ExecutionReportEncoder
    implements InstrumentEncoder
{
    @Override
    public InstrumentEncoder instrument()
    {
        // This class is its own Instrument component, so it returns itself.
        return this;
    }
}
