precision mediump float;
void main() {
	gl_FragColor = vec4(0.1, 0.8, 0.8, 1.0);
}
