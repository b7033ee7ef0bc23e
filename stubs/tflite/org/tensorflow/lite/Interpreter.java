/*
 * Stands in for org.tensorflow.lite.Interpreter (TensorFlow Lite). The served
 * org.tensorflow:tensorflow-lite carries native code for Android devices only and does not load
 * under Robolectric, so this plain Java class takes its place, with only the members
 * com.miravo.clip.mfcc.AudioML calls: Interpreter(File), run(Object, Object) and close().
 *
 * It runs the one kind of model this stand-in knows: a dense layer followed by softmax, read from
 * the model file in this format (all numbers little-endian):
 *   4 bytes   "MTFL"
 *   int32     N, the number of inputs
 *   int32     M, the number of outputs
 *   float32   M * N weights, one row of N per output
 *   float32   M biases
 * run() takes float[B][N] and fills float[B][M] with softmax(W x + b) for each of the B rows.
 * The server's copy is stubs/backend/data/model.tflite.
 */
package org.tensorflow.lite;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class Interpreter implements AutoCloseable
{
    private float[][] mWeights;
    private float[] mBiases;

    public Interpreter(File modelFile)
    {
        byte[] bytes;
        try
        {
            bytes = Files.readAllBytes(modelFile.toPath());
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Cannot read model file " + modelFile, e);
        }

        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        byte[] magic = new byte[4];
        buffer.get(magic);
        if (!"MTFL".equals(new String(magic, StandardCharsets.US_ASCII)))
            throw new IllegalArgumentException("Not a model file: " + modelFile);
        int inputs = buffer.getInt();
        int outputs = buffer.getInt();
        if (inputs <= 0 || outputs <= 0 || buffer.remaining() != 4 * (outputs * inputs + outputs))
            throw new IllegalArgumentException("Model file has the wrong size: " + modelFile);

        mWeights = new float[outputs][inputs];
        mBiases = new float[outputs];
        for (int m = 0; m < outputs; m++)
            for (int n = 0; n < inputs; n++)
                mWeights[m][n] = buffer.getFloat();
        for (int m = 0; m < outputs; m++)
            mBiases[m] = buffer.getFloat();
    }

    public void run(Object input, Object output)
    {
        if (mWeights == null)
            throw new IllegalStateException("The interpreter has been closed");
        // Only float[][] is accepted here, whereas TensorFlow Lite also takes a ByteBuffer or
        // arrays of other shapes and element types.
        if (!(input instanceof float[][]) || !(output instanceof float[][]))
            throw new IllegalArgumentException("Input and output must be float[][]");

        float[][] in = (float[][]) input;
        float[][] out = (float[][]) output;
        if (in.length != out.length)
            throw new IllegalArgumentException("Input and output batch sizes differ");

        for (int b = 0; b < in.length; b++)
        {
            if (in[b].length != mWeights[0].length || out[b].length != mWeights.length)
                throw new IllegalArgumentException(String.format("Shapes [%d] -> [%d] do not match the model's [%d] -> [%d]",
                        in[b].length, out[b].length, mWeights[0].length, mWeights.length));

            double[] logits = new double[mWeights.length];
            double max = Double.NEGATIVE_INFINITY;
            for (int m = 0; m < mWeights.length; m++)
            {
                double sum = mBiases[m];
                for (int n = 0; n < in[b].length; n++)
                    sum += mWeights[m][n] * in[b][n];
                logits[m] = sum;
                max = Math.max(max, sum);
            }
            double total = 0;
            for (int m = 0; m < logits.length; m++)
                total += logits[m] = Math.exp(logits[m] - max);
            for (int m = 0; m < logits.length; m++)
                out[b][m] = (float) (logits[m] / total);
        }
    }

    @Override
    public void close()
    {
        mWeights = null;
        mBiases = null;
    }
}
