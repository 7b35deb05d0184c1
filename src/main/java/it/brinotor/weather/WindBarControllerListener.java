package it.brinotor.weather;

/**
 * Receives frame changes from the wind bar controller.
 */
public interface WindBarControllerListener {
    /**
     * Called on windBarController when a new frame needs to be shown
     * @param HourToShow index of the frame to show
     */
    public void showFrame(int HourToShow);
    
}
