/*
 * Polls configured, available targets and trucks one at a time: a 500 ms JavaFX Timeline sends one
 * low-priority config request per tick, working through a sorted list of addresses and rebuilding
 * it once it is empty. The timer runs only while setEnable(true) is in force and the last state
 * passed to serialServiceDidChangeState was CONFIGURED; a change to either input re-evaluates
 * both.
 */
package polygon;

import bo.LLRequestBuilder;

import java.util.ArrayList;
import java.util.Collections;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.util.Duration;

public class RefreshService implements SerialServiceListener
{

    private static final RefreshService INSTANCE = new RefreshService();

    public static RefreshService getInstance()
    {
        return INSTANCE;
    }

    private final Timeline refreshTimer;
    /**
     * Addresses still to poll in this round, ascending; touched only inside the runLater block
     * below.
     */
    private final ArrayList<Integer> devicesIDs = new ArrayList<>();
    private boolean isEnabled = false;
    private boolean canBeEnabled = false;

    public void setEnable(boolean b)
    {
        isEnabled = b;
        updateRefresTimer();
    }

    private RefreshService()
    {
        refreshTimer = new Timeline(new KeyFrame(Duration.millis(500), (ActionEvent e) ->
        {
            Platform.runLater(() ->
            {
                // Refill only when the round is finished, e.g. addresses 9, 2, 5 become 2, 5, 9
                // and are sent on three successive ticks before the fourth tick rebuilds the list.
                if (devicesIDs.isEmpty())
                {
                    DeviceService.getInstance().targets.forEach(t ->
                    {
                        if (t.isConfigured() && t.isAvailable())
                        {
                            devicesIDs.add(t.getAddress());
                        }
                    });
                    DeviceService.getInstance().trucks.forEach(t ->
                    {
                        if (t.isConfigured() && t.isAvailable())
                        {
                            devicesIDs.add(t.getAddress());
                        }
                    });
                    Collections.sort(devicesIDs);
                }
                if (!devicesIDs.isEmpty())
                {
                    SerialService.getInstance().sendMessage(LLRequestBuilder.getConfigForTargetAndTruck(devicesIDs.get(0)), SerialService.MessagePrio.LO);
                    // The address is dropped whether or not sendMessage queued the frame.
                    devicesIDs.remove(0);
                }
            });

        }));
        refreshTimer.setCycleCount(Animation.INDEFINITE);
    }

    private void updateRefresTimer()
    {
        if (isEnabled && canBeEnabled)
        {
            refreshTimer.play();
        } else
        {
            refreshTimer.stop();
        }
    }

    @Override
    public void serialServiceDidReceiveData(byte[] data)
    {

    }

    @Override
    public void serialServiceDidChangeState(SerialWorker.SerialState state)
    {
        canBeEnabled = state == SerialWorker.SerialState.CONFIGURED;
        updateRefresTimer();
    }
}
