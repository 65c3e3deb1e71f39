package com.jalrivio.transport;

/**
 * Transport link parameters shared by all transport implementations.
 *
 * <p>Holds the settings any transport will need, regardless of whether it runs over a serial port
 * or a network socket. Obtain a default instance via {@link #defaults()} or build a
 * customised one via {@link #builder()}.
 */
public final class TransportConfiguration {

    /**
     * Default serial framing is 8 data bits, no parity, 1 stop bit; at 115200 baud with 10 bits
     * per character that is about 11520 bytes per second.
     */
    public static final int DEFAULT_BAUD = 115200;
    public static final int DEFAULT_DATA_BITS = 8;
    public static final int DEFAULT_STOP_BITS = 1;
    /**
     * Integer code handed unchanged to SerialConnection.setSerialPortParams; 0 matches
     * SerialConnection.PARITY_NONE.
     */
    public static final int DEFAULT_PARITY = 0; // no parity
    /**
     * Integer code handed unchanged to SerialConnection.setFlowControlMode; 0 matches
     * SerialConnection.FLOWCONTROL_NONE.
     */
    public static final int DEFAULT_FLOW_CONTROL = 0; // none
    /**
     * At the default baud rate, 8192 bytes hold roughly 0.7 s of continuous input before the
     * reader must drain them.
     */
    public static final int DEFAULT_INPUT_BUFFER_SIZE = 8192;
    /**
     * Used both as the port's blocking-read timeout and as the timeout passed when the descriptor
     * opens the port.
     */
    public static final int DEFAULT_RECEIVE_TIMEOUT_MS = 500;
    public static final int DEFAULT_SOCKET_CONNECT_TIMEOUT_MS = 5000;
    public static final int DEFAULT_SOCKET_READ_TIMEOUT_MS = 1000;

    private final int baudRate;
    private final int dataBits;
    private final int stopBits;
    private final int parity;
    private final int flowControl;
    private final int inputBufferSize;
    private final int receiveTimeoutMillis;
    private final int socketConnectTimeoutMillis;
    private final int socketReadTimeoutMillis;

    /**
     * Copies every field from the builder, so later builder calls never change a configuration
     * already built.
     */
    private TransportConfiguration(Builder builder) {
        this.baudRate = builder.baudRate;
        this.dataBits = builder.dataBits;
        this.stopBits = builder.stopBits;
        this.parity = builder.parity;
        this.flowControl = builder.flowControl;
        this.inputBufferSize = builder.inputBufferSize;
        this.receiveTimeoutMillis = builder.receiveTimeoutMillis;
        this.socketConnectTimeoutMillis = builder.socketConnectTimeoutMillis;
        this.socketReadTimeoutMillis = builder.socketReadTimeoutMillis;
    }

    /** Returns a new {@link Builder} initialised with default values. */
    public static Builder builder() {
        return new Builder();
    }

    /** Returns a configuration populated entirely from the default constants. */
    public static TransportConfiguration defaults() {
        // Equivalent to builder().build(); each call returns a new instance.
        return new Builder().build();
    }

    /**
     * The baud rate for serial transports. Ignored by other transports. Default: {@value #DEFAULT_BAUD}.
     */
    public int getBaudRate() {
        return baudRate;
    }

    /**
     * The number of data bits per character for serial transports. Default: {@value #DEFAULT_DATA_BITS}.
     */
    public int getDataBits() {
        return dataBits;
    }

    /** The flow-control mode for serial transports. Default: {@value #DEFAULT_FLOW_CONTROL}. */
    public int getFlowControl() {
        return flowControl;
    }

    /**
     * Required size of the receive buffer in bytes. The buffer must be sized to absorb
     * the largest burst of data the device may send before the receiver gets a chance to drain
     * it. Default: {@value #DEFAULT_INPUT_BUFFER_SIZE}.
     */
    public int getInputBufferSize() {
        return inputBufferSize;
    }

    /**
     * The parity mode for serial transports. Default: {@value #DEFAULT_PARITY} (none).
     */
    public int getParity() {
        return parity;
    }

    /**
     * Maximum milliseconds to block while waiting for a response to any request.
     * Default: {@value #DEFAULT_RECEIVE_TIMEOUT_MS}.
     */
    public int getReceiveTimeoutMillis() {
        return receiveTimeoutMillis;
    }

    /**
     * Maximum milliseconds to wait when establishing a socket connection.
     * Default: {@value #DEFAULT_SOCKET_CONNECT_TIMEOUT_MS}.
     */
    public int getSocketConnectTimeoutMillis() {
        return socketConnectTimeoutMillis;
    }

    /**
     * Maximum milliseconds to block on a single socket read.
     * Default: {@value #DEFAULT_SOCKET_READ_TIMEOUT_MS}.
     */
    public int getSocketReadTimeoutMillis() {
        return socketReadTimeoutMillis;
    }

    /** The number of stop bits for serial transports. Default: {@value #DEFAULT_STOP_BITS}. */
    public int getStopBits() {
        return stopBits;
    }

    /** Builder for {@link TransportConfiguration}. All fields default to their {@code DEFAULT_*} constants. */
    public static final class Builder {

        private int baudRate = DEFAULT_BAUD;
        private int dataBits = DEFAULT_DATA_BITS;
        private int stopBits = DEFAULT_STOP_BITS;
        private int parity = DEFAULT_PARITY;
        private int flowControl = DEFAULT_FLOW_CONTROL;
        private int inputBufferSize = DEFAULT_INPUT_BUFFER_SIZE;
        private int receiveTimeoutMillis = DEFAULT_RECEIVE_TIMEOUT_MS;
        private int socketConnectTimeoutMillis = DEFAULT_SOCKET_CONNECT_TIMEOUT_MS;
        private int socketReadTimeoutMillis = DEFAULT_SOCKET_READ_TIMEOUT_MS;

        /**
         * Private so that builder() is the only way to obtain one.
         */
        private Builder() {}

        public Builder baudRate(int baudRate) {
            this.baudRate = baudRate;
            return this;
        }

        /**
         * May be called repeatedly; each call gives an independent snapshot of the current builder
         * values.
         */
        public TransportConfiguration build() {
            return new TransportConfiguration(this);
        }

        public Builder dataBits(int dataBits) {
            this.dataBits = dataBits;
            return this;
        }

        public Builder flowControl(int flowControl) {
            this.flowControl = flowControl;
            return this;
        }

        public Builder inputBufferSize(int inputBufferSize) {
            this.inputBufferSize = inputBufferSize;
            return this;
        }

        public Builder parity(int parity) {
            this.parity = parity;
            return this;
        }

        public Builder receiveTimeoutMillis(int receiveTimeoutMillis) {
            this.receiveTimeoutMillis = receiveTimeoutMillis;
            return this;
        }

        public Builder socketConnectTimeoutMillis(int socketConnectTimeoutMillis) {
            this.socketConnectTimeoutMillis = socketConnectTimeoutMillis;
            return this;
        }

        public Builder socketReadTimeoutMillis(int socketReadTimeoutMillis) {
            this.socketReadTimeoutMillis = socketReadTimeoutMillis;
            return this;
        }

        public Builder stopBits(int stopBits) {
            this.stopBits = stopBits;
            return this;
        }

    }

}
