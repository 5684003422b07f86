precision mediump float;
void main() {
	gl_FragColor = vec4(0.6, 0.3, 1.0, 1.0);
}
