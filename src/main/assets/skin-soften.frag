precision mediump float;
uniform sampler2D camera;
uniform vec2 pixel;
varying vec2 coordinate;

// Averages the neighbours that are close in colour to the centre, so skin is smoothed and edges
// stay sharp.
void main() {
    vec4 centre = texture2D(camera, coordinate);
    vec3 sum = centre.rgb;
    float weight = 1.0;
    for (int x = -2; x <= 2; x++) {
        for (int y = -2; y <= 2; y++) {
            vec3 sample = texture2D(camera, coordinate + vec2(float(x), float(y)) * pixel).rgb;
            float close = 1.0 - smoothstep(0.04, 0.12, distance(sample, centre.rgb));
            sum += sample * close;
            weight += close;
        }
    }
    gl_FragColor = vec4(sum / weight, centre.a);
}
