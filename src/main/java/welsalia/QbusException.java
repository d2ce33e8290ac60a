package welsalia;

import org.apache.kafka.common.KafkaException;

/**
 * Unchecked KafkaException thrown when client setup fails topic or registration checks.
 */
public class QbusException extends KafkaException {

    private static final long serialVersionUID = 1L;
    
    public QbusException(String message){
        super(message);
    }
}
