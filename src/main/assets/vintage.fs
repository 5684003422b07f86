precision mediump float;
void main() {
	gl_FragColor = vec4(0.8, 0.7, 0.5, 1.0);
}
